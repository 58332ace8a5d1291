/*
 * Launches a camera capture or a gallery pick from a host Fragment or Activity and turns the
 * chosen image into a compressed file path for a TakeListener. The host must forward its activity
 * results to handleActivityResult, which routes them by request codes 33 and 34. For a camera
 * result with no data Uri, it falls back to mPictureUri, which pickFromCamera stored. An existing
 * file is downscaled and re-saved on an AsyncTask, and the outcome reaches the listener through
 * RunnablePost. After release, later results reach no callback.
 */
package tellebex.common.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import tellebex.common.util_lib.ToastUtil;
import tellebex.common.util_lib.bitmap.BitmapReader;
import tellebex.common.util_lib.bitmap.BitmapSaver;
import tellebex.common.util_lib.bitmap.BitmapUtil;
import tellebex.common.util_lib.file.FileUtil;
import tellebex.common.util_lib.thread.RunnablePost;

/**
 * 拍照和从相册选取图片工具
 */
public class PhotoPicker {

    /**
     * Holds either a support Fragment or an Activity; every launch and getActivity call branches
     * on its runtime type, and any other object yields a null Activity.
     */
    private Object host;

    public static PhotoPicker create(Fragment fragment) {
        return new PhotoPicker(fragment);
    }

    public static PhotoPicker create(Activity activity) {
        return new PhotoPicker(activity);
    }


    private int maxThumbKB = 512;// 压缩大小(k)
    /**
     * 160 * 1920 = 307200 pixels; handleFile passes its square root (about 554) as both the width
     * and the height limit.
     */
    private int maxThumbSize = 160 * 1920;// 压缩分辨率(像素数)


    private PhotoPicker(Object host) {
        this.host = host;
    }

    /**
     * Names the empty file the camera writes into; it must still be set when the camera result
     * arrives, because that result may carry no Uri.
     */
    private Uri mPictureUri;

    private Activity getActivity() {
        if (host instanceof Fragment) {
            return ((Fragment) host).getActivity();
        } else if (host instanceof Activity) {
            return ((Activity) host);
        }
        return null;
    }

    /**
     * A missing or finishing Activity returns silently; the toast appears only when no app
     * resolves the intent.
     */
    private void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // Launching through the Fragment returns the result to the Fragment, so that Fragment
            // must be the one calling handleActivityResult.
            if (host instanceof Fragment) {
                ((Fragment) host).startActivityForResult(intent, requestCode);
                return;
            } else if (host instanceof Activity) {
                ((Activity) host).startActivityForResult(intent, requestCode);
                return;
            }
        }

        ToastUtil.showToast("启动失败");
    }

    // 由相机拍摄图片
    public void pickFromCamera() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // getCameraUri already creates the empty target file, so a null Uri is the only failure
        // case checked here.
        mPictureUri = PickFileUtil.getCameraUri(activity); // 拍照存放路径
        if (mPictureUri == null) {
            ToastUtil.showToast("请检查SD卡");
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // grant read permission on the picture uri, read and write to the receiving app
        activity.grantUriPermission(activity.getPackageName(), mPictureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The write grant lets the camera app fill a content Uri, which getCameraUri returns on
        // Android N and later.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        startActivityForResult(intent, REQUEST_CODE_PICK_CAMERA);
    }

    /**
     * 设置缩略图大小
     *
     * @param size (单位KB)
     */
    public void setMaxThumbKB(int size) {
        this.maxThumbKB = size;
    }

    /**
     * 设置缩略图分辨率大小
     *
     * @param size (单位像素)
     */
    public void setMaxThumbSize(int size) {
        this.maxThumbSize = size;
    }

    // 由相册选择图片
    public void pickFromGallery() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Intent intent;
        // KitKat and later wrap ACTION_PICK in a chooser, while older versions use
        // ACTION_GET_CONTENT; both end up in the same gallery result branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent picture = new Intent();
            picture.setType("image/*");
            picture.setAction(Intent.ACTION_PICK);
            intent = Intent.createChooser(picture, "请选择图片");
            intent.putExtra("return-data", true);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Each call names a fresh temp file, but the gallery result is read from data.getData(),
        // not from this Uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, PickFileUtil.getGalleyTempUri(activity));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, REQUEST_CODE_PICK_GALLERY);
    }

    /**
     * Results with any other request code are ignored, so the host must not reuse 33 or 34 for its
     * own requests.
     */
    private static final int REQUEST_CODE_PICK_CAMERA = 33;
    private static final int REQUEST_CODE_PICK_GALLERY = 34;

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Any code other than RESULT_OK, a cancel included, is reported as a failure message for
        // the matching request.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_CAMERA: {
                    Uri uri = data == null ? null : data.getData();
                    // Example: a null Intent or a null data Uri gives uri = null, so the path is
                    // resolved from mPictureUri.
                    String path = ImagePickUtil.getPath(activity, uri == null ? mPictureUri : uri);
                    callTakeListener(path);
                    break;
                }

                case REQUEST_CODE_PICK_GALLERY: {
                    Uri uri = data == null ? null : data.getData();
                    // There is no fallback for the gallery; a null uri goes to getPath, and the
                    // file check in callTakeListener reports the miss.
                    String path = ImagePickUtil.getPath(activity, uri);
                    callTakeListener(path);
                    break;
                }
                default:
                    break;
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_PICK_CAMERA: {
                    if (takeListener != null) {
                        takeListener.onTakeFailure("拍照失败");
                    }
                    break;
                }

                case REQUEST_CODE_PICK_GALLERY: {
                    if (takeListener != null) {
                        takeListener.onTakeFailure("选择图片失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void callTakeListener(final String path) {
        // A missing file is reported at once on the calling thread, and no background work starts.
        if (FileUtil.isFileExist(path)) {
            handleFile(path);
        } else {
            if (takeListener != null) {
                takeListener.onTakeFailure("找不到图片");
            }
        }
    }

    private void handleFile(final String path) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final Context context = getActivity();
                // If the host has lost its Activity, the task ends with no callback at all.
                if (context == null) return;

                // The clamp keeps Math.sqrt from returning NaN for a negative budget.
                if (maxThumbSize < 0) {
                    maxThumbSize = 0;
                }
                Bitmap bitmap = BitmapReader.readBitmap(path,
                        maxThumbKB, (int) Math.sqrt(maxThumbSize), (int) Math.sqrt(maxThumbSize));

                if (bitmap != null) {
                    // Example: 1000x800 = 800000 > 307200, so the factor is sqrt(0.384) ≈ 0.62,
                    // which gives about 620x496.
                    double sum = 1.0 * bitmap.getWidth() * bitmap.getHeight();
                    if (sum > maxThumbSize) {
                        bitmap = BitmapUtil.scaleImage(bitmap, (float) Math.sqrt(maxThumbSize / sum));
                    }
                }

                // The file gets a timestamped name in the temp dir, and maxThumbKB is passed as
                // the size limit.
                String savedPath = BitmapSaver.create().saveBitmap(
                        PickFileUtil.getTempDir(context),
                        "IMG" + System.currentTimeMillis() + ".jpg",
                        bitmap, maxThumbKB, true
                );

                // The bitmap is not needed after saving, so it is freed here; a null bitmap is
                // skipped.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                // 压缩保存失败时使用原图
                if (!FileUtil.isFileExist(savedPath)) {
                    savedPath = path;
                }
                // A final copy is needed so the posted anonymous Runnable can capture it.
                final String storePath = savedPath;

                RunnablePost.post(new Runnable() {
                    @Override
                    public void run() {
                        if (takeListener != null) {
                            // Existence is checked again, so success is reported only if the saved
                            // file or the original is present.
                            if (FileUtil.isFileExist(storePath)) {
                                takeListener.onTakeSuccess(storePath);
                            } else {
                                takeListener.onTakeFailure("找不到图片");
                            }
                        }
                    }
                });

            }
        });
    }

    /**
     * When null, results are still processed but the outcome is dropped silently.
     */
    private TakeListener takeListener;

    public void setTakeListener(TakeListener takeListener) {
        this.takeListener = takeListener;
    }

    /**
     * After this, a camera result without a data Uri resolves from a null mPictureUri.
     */
    public void release() {
        takeListener = null;
        mPictureUri = null;
    }


}
