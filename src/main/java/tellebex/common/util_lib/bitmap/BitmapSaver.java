/*
 * Encodes a Bitmap to JPEG in memory, steps the quality down until the bytes fit, then writes them
 * to a file.
 */
package tellebex.common.util_lib.bitmap;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把 Bitmap 存成 JPEG 文件
 */
public class BitmapSaver {

    private static final int MIN_QUALITY = 10;

    public static BitmapSaver create() {
        return new BitmapSaver();
    }

    /**
     * 逐步降低质量直到文件不超过 maxKB, 或到最低质量为止。
     *
     * @param recycle 保存后回收 bitmap
     * @return 文件路径, bitmap 为 null 或写入失败时为 null
     */
    public String saveBitmap(String dir, String name, Bitmap bitmap, int maxKB, boolean recycle) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Starting at 110 makes the first try 100. Later tries go 90, 80 and down to MIN_QUALITY,
        // so there are at most ten encodings, and the last one is written even if it is still too
        // large.
        int quality = 110;
        do {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } while (out.size() > maxKB * 1024 && quality > MIN_QUALITY);
        // Recycling before the write works because the encoded bytes are already held in the
        // buffer.
        if (recycle) {
            bitmap.recycle();
        }

        File file = new File(dir, name);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
