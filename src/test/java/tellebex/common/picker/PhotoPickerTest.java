/*
 * Drives PhotoPicker end to end through ExampleHostActivity and a fragment host under Robolectric
 * with native graphics. Each test registers fake apps, starts a pick, answers the recorded
 * activity result by hand, then polls until the listener's path appears. It then checks the saved
 * JPEG's folder, type and size. The picker saves off the main thread, so await sleeps and idles
 * the main looper until the posted callback lands.
 */
package tellebex.common.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

/**
 * The jobs, driven through the example host as an app joins the library.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerTest {

    private ActivityController<ExampleHostActivity> controller;
    private ExampleHostActivity host;

    @Before
    public void setUp() {
        // Roots are cleared before the activity is built so the provider resolves against this
        // test's folders.
        clearProviderRoots();
        controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        host = controller.get();
    }

    @Test
    public void cameraFromActivity() throws Exception {
        installApps();
        // The camera may answer with no data intent or with one pointing at the output Uri. Both
        // must lead to the same saved photo.
        for (boolean withData : new boolean[]{false, true}) {
            host.photoPath = null;
            host.picker.pickFromCamera();
            Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
            Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals(ImagePickUtil.getAuthorities(host), output.getAuthority());
            // Writing a JPEG through the provider Uri plays the camera app's part.
            try (OutputStream out = host.getContentResolver().openOutputStream(output)) {
                noise(300, 200).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(host).receiveResult(started, Activity.RESULT_OK, withData ? new Intent().setData(output) : null);
            assertSaved(() -> host.photoPath, 300, 200);
        }
    }

    @Test
    public void galleryFromActivity() throws Exception {
        installApps();
        Intent chooser = pickFromGallery(host.picker, jpeg(300, 200));
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Action and type are compared in one string so a failure shows both.
        assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
        assertSaved(() -> host.photoPath, 300, 200);
    }

    /**
     * A fragment host: the listener is set in an instance initializer, and results are forwarded
     * from the fragment's own onActivityResult.
     */
    public static class HostFragment extends Fragment implements TakeListener {
        final PhotoPicker picker = PhotoPicker.create(this);
        String photoPath;

        {
            picker.setTakeListener(this);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            picker.handleActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onTakeSuccess(String path) {
            photoPath = path;
        }

        @Override
        public void onTakeFailure(String msg) {
        }
    }

    @Test
    public void galleryFromFragment() throws Exception {
        installApps();
        HostFragment fragment = new HostFragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "picker").commitNow();
        pickFromGallery(fragment.picker, jpeg(300, 200));
        assertSaved(() -> fragment.photoPath, 300, 200);
        assertNull(host.photoPath); // the host's picker ignores the fragment's request code
    }

    @Test
    public void savedPhotoKeepsToBounds() throws Exception {
        installApps();
        // With a 100 KB limit, a 1000x1000 pick is expected at 554x554 and within 100 KB. Noise
        // keeps the JPEG large, so the size bound is really exercised.
        host.picker.setMaxThumbKB(100);
        pickFromGallery(host.picker, jpeg(1000, 1000));
        assertSaved(() -> host.photoPath, 554, 554);
        assertTrue(new File(host.photoPath).length() <= 100 * 1024);
    }

    @Test
    public void failures() throws Exception {
        // No apps are registered yet, so the camera cannot start: the launch-failure toast appears
        // and no activity is recorded.
        host.picker.pickFromCamera();
        assertEquals("启动失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        installApps();
        host.picker.pickFromCamera();
        // Cancelling the camera, cancelling the gallery and picking a file that does not exist
        // each produce their own toast text.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("拍照失败", ShadowToast.getTextOfLatestToast());
        pickFromGallery(host.picker, null);
        assertEquals("选择图片失败", ShadowToast.getTextOfLatestToast());
        pickFromGallery(host.picker, Uri.fromFile(new File("/no/such.jpg")));
        assertEquals("找不到图片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileThatIsNoImageIsHandedOnUnchanged() throws Exception {
        installApps();
        // A text file is no image, yet its own path reaches the listener unchanged rather than a
        // file in the temp folder.
        File text = File.createTempFile("note", ".txt");
        pickFromGallery(host.picker, Uri.fromFile(text));
        await(() -> host.photoPath != null);
        assertEquals(text.getPath(), host.photoPath);
    }

    @Test
    public void releaseDropsLateResult() throws Exception {
        installApps();
        // Counting the temp folder first lets the test see when the background save has written
        // its file.
        int saved = new File(PickFileUtil.getTempDir(host)).list().length;
        pickFromGallery(host.picker, jpeg(300, 200));
        // The host is destroyed right after the result, before the save finishes.
        controller.pause().stop().destroy();
        await(() -> new File(PickFileUtil.getTempDir(host)).list().length > saved);
        // The sleep and idle give any callback posted after the save a chance to run. photoPath
        // staying null shows that release dropped it.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.photoPath);
    }

    /** Starts the gallery and answers with the picked Uri, or cancels when it is null. */
    private Intent pickFromGallery(PhotoPicker picker, Uri picked) {
        picker.pickFromGallery();
        Intent chooser = shadowOf(host).getNextStartedActivityForResult().intent;
        // A cancel still carries an intent, with null data.
        shadowOf(host).receiveResult(chooser, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().setData(picked));
        return chooser;
    }

    private void installApps() {
        // Registers a fake activity for the capture and chooser actions so the picker finds
        // something to start. Without this, the start of failures sees the launch fail.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_CHOOSER}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "app";
            shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
    }

    /** FileProvider keeps its roots in a static cache, while each test gets new app folders. */
    static void clearProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Fills opaque random pixels from a fixed seed, so runs repeat exactly and the image
     * compresses poorly into large JPEGs.
     */
    static Bitmap noise(int width, int height) {
        int[] pixels = new int[width * height];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt();
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes a noise JPEG at quality 100 to a temp file and returns its file Uri for use as a
     * picked result.
     */
    static Uri jpeg(int width, int height) throws IOException {
        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise(width, height).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private void assertSaved(Supplier<String> path, int width, int height) throws Exception {
        await(() -> path.get() != null);
        // Saved photos must land in the picker's temp folder.
        assertEquals(PickFileUtil.getTempDir(host), new File(path.get()).getParent());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding only the bounds reads the type and size without loading pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.get(), options);
        assertEquals("image/jpeg " + width + "x" + height, options.outMimeType + " " + options.outWidth + "x" + options.outHeight);
    }

    private static void await(Supplier<Boolean> done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each time so
        // posted results run. The final check fails the test on timeout.
        for (int i = 0; i < 200 && !done.get(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.get());
    }
}
