/*
 * Chooses where picked images live. It uses a package-named folder on mounted external storage, or
 * the app's internal cache dir when that folder is unavailable. getCameraUri pre-creates a
 * timestamped JPEG under pickDir and wraps it in a FileProvider Uri on Android N and later, or a
 * file Uri before that. getTempDir supplies the .tempDir folder used for compressed output and
 * gallery temp names.
 */
package tellebex.common.picker;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class PickFileUtil {

    private static String getCacheDir(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalStorageDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
            // Creation is attempted once, and a failed mkdirs falls back to the internal cache
            // dir.
            if (!externalStorageDir.exists() && !externalStorageDir.mkdirs()) {
                return context.getCacheDir().getAbsolutePath();
            }
            return externalStorageDir.getAbsolutePath();
        } else {
            return context.getCacheDir().getAbsolutePath();
        }
    }

    public static Uri getCameraUri(Context context) {
        File sdRootPath = new File(getCacheDir(context), "pickDir");
        File file;
        // If pickDir cannot be made, the file goes straight into the cache root.
        if (!sdRootPath.exists() && !sdRootPath.mkdirs()) {
            file = new File(getCacheDir(context), "IMG_" + System.currentTimeMillis() + ".jpg");
        } else {
            file = new File(sdRootPath.getPath(), "IMG_" + System.currentTimeMillis() + ".jpg");
        }

        // A createNewFile failure is only printed, and a Uri is still returned for the path.
        if (!file.exists()) try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Android N and later reject file Uris shared with other apps, so a FileProvider content
        // Uri is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, ImagePickUtil.getAuthorities(context), file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public static String getTempDir(Context context) {
        File sdRootPath = new File(getCacheDir(context), ".tempDir");
        if (!sdRootPath.exists() && !sdRootPath.mkdirs()) {
            return getCacheDir(context);
        }
        return sdRootPath.getPath();
    }

    public static Uri getGalleyTempUri(Context context) {
        // This only names a file and does not create it.
        File file = new File(getTempDir(context), "IMG_" + System.currentTimeMillis() + ".jpg");
        return Uri.fromFile(file);
    }


}
