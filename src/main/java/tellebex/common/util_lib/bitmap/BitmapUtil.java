/*
 * Scales a bitmap by one factor with filtering. A side that rounds to 0, such as 3 × 0.1, is
 * lifted to 1.
 */
package tellebex.common.util_lib.bitmap;

import android.graphics.Bitmap;

public class BitmapUtil {

    /**
     * 按比例缩放宽高, 每边至少 1 像素
     */
    public static Bitmap scaleImage(Bitmap bitmap, float scale) {
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
