/*
 * Decodes an image file with a power-of-two sample size, chosen from a first pass that reads only
 * the bounds.
 */
package tellebex.common.util_lib.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapReader {

    /**
     * 读取图片文件, 不是图片时返回 null。
     * 采样率只在解码后内存超过 maxKB 时加倍, 且解码结果不小于 maxWidth x maxHeight,
     * 精确的像素限制留给调用者缩放。
     */
    public static Bitmap readBitmap(String path, int maxKB, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }

        // Each doubling is kept only while the decoded size, at four bytes per pixel, still
        // exceeds maxKB and both halved sides stay at or above their bounds. For example,
        // 2000x1200 with 512 KB and 554x554 goes to sample 2 (1000x600), since a further halving
        // would give a width of 500, under 554.
        int sample = 1;
        while (4L * (width / sample) * (height / sample) > 1024L * maxKB
                && width / (sample * 2) >= Math.max(1, maxWidth)
                && height / (sample * 2) >= Math.max(1, maxHeight)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
