/*
 * Turns an image Uri into a file path. File Uris give their path directly. Uris under the
 * authority from getAuthorities are mapped back to a folder by their first path segment. Other
 * content Uris are looked up in the media DATA column, and the result is null whenever nothing is
 * found.
 */
package tellebex.common.picker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * 图片 Uri 和文件路径工具
 */
public class ImagePickUtil {

    /**
     * PickerFileProvider 在清单里声明的 authority: ${applicationId}.pickerFileProvider
     */
    public static String getAuthorities(Context context) {
        return context.getPackageName() + ".pickerFileProvider";
    }

    /**
     * Uri 对应的文件路径, 没有时返回 null
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }

        // PickerFileProvider 的 Uri 是 /根名/相对路径, 根名见 res/xml/picker_paths.xml
        if (getAuthorities(context).equals(uri.getAuthority())) {
            String root = uri.getPathSegments().get(0);
            File dir = "cache".equals(root) ? context.getCacheDir() : Environment.getExternalStorageDirectory();
            // Cutting off the slash and the root name leaves the rest with its leading slash: path
            // "/cache/x/a.jpg" with root "cache" leaves "/x/a.jpg", which File places under the
            // cache folder.
            return new File(dir, uri.getPath().substring(root.length() + 1)).getPath();
        }

        String[] projection = {MediaStore.Images.Media.DATA};
        // A query that throws, a null cursor and an empty cursor all end in the null below.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }
}
