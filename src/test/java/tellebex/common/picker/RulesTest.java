/*
 * Checks the single rules the picker rests on: how BitmapReader picks its sample size, how
 * BitmapSaver steps the quality down, and how ImagePickUtil.getPath resolves a provider Uri and a
 * media Uri.
 */
package tellebex.common.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import tellebex.common.util_lib.bitmap.BitmapReader;
import tellebex.common.util_lib.bitmap.BitmapSaver;

/**
 * The rules the jobs rest on: sampling, the quality loop and the path behind a result Uri.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

    @Test
    public void readBitmapSamplesNoSmallerThanTheBounds() throws Exception {
        String path = PhotoPickerTest.jpeg(2000, 1200).getPath();
        // At 512 KB, 2000x1200 needs 9,600,000 bytes, over 524,288, and halving keeps 1000x600
        // above 554, so the sample becomes 2. A further halving would give a width of 500, under
        // 554, so the loop stops at 1000x600.
        Bitmap sampled = BitmapReader.readBitmap(path, 512, 554, 554);
        assertEquals("1000x600", sampled.getWidth() + "x" + sampled.getHeight());
        // With 10000 KB the limit is 10,240,000 bytes, already above the full-size 9,600,000, so
        // no sampling happens.
        assertEquals(2000, BitmapReader.readBitmap(path, 10000, 554, 554).getWidth());
    }

    @Test
    public void saveBitmapLowersQualityUntilTheBoundOrTheLowest() throws Exception {
        String dir = Files.createTempDirectory("saved").toString();
        Bitmap bitmap = PhotoPickerTest.noise(300, 300);
        long size = new File(BitmapSaver.create().saveBitmap(dir, "a.jpg", bitmap, 40, false)).length();
        // The file must fit 40 KB without dropping far below it, and the bitmap survives because
        // recycle is false.
        assertTrue(size > 20 * 1024 && size <= 40 * 1024);
        assertFalse(bitmap.isRecycled());

        // A zero limit can never be met, so the loop runs down to the lowest quality and still
        // writes a file. Passing recycle as true then frees the bitmap.
        assertTrue(new File(BitmapSaver.create().saveBitmap(dir, "b.jpg", bitmap, 0, true)).length() > 0);
        assertTrue(bitmap.isRecycled());
    }

    /** Stand-in for Android's media provider: image 7 lies at /sdcard/DCIM/7.jpg. */
    public static class MediaStandIn extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, so its single column is what getPath
            // reads. Ids other than 7 get an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("7".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"/sdcard/DCIM/7.jpg"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void getPathBranches() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(ImagePickUtil.getPath(context, null));
        // Storage is marked mounted and the provider roots are cleared before a camera Uri is
        // requested.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhotoPickerTest.clearProviderRoots();
        Uri camera = PickFileUtil.getCameraUri(context);
        // The provider Uri maps back to an existing file named like its last segment.
        File file = new File(ImagePickUtil.getPath(context, camera));
        assertTrue(file.isFile());
        assertEquals(camera.getLastPathSegment(), file.getName());

        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        assertEquals("/sdcard/DCIM/7.jpg", ImagePickUtil.getPath(context, Uri.parse("content://media/external/images/media/7")));
        assertNull(ImagePickUtil.getPath(context, Uri.parse("content://media/external/images/media/8")));
    }
}
