package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

/**
 * Log and bitmap helpers of the encoders.
 */
public final class Utils {
    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * A filtered copy of b scaled to width x height.
     */
    public static Bitmap scale(int width, int height, Bitmap b) {
        return Bitmap.createScaledBitmap(b, width, height, true);
    }

    /**
     * An opaque copy of b drawn over white, so that transparent parts stay paper.
     */
    public static Bitmap onWhite(Bitmap b) {
        Bitmap result = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(b, 0.0f, 0.0f, null);
        return result;
    }

    /**
     * The GS v 0 raster body: rows of ceil(width / 8) bytes, the most significant bit the leftmost
     * pixel, a bit set where the pixel's gray level is below threshold.
     */
    public static byte[] toRaster(int threshold, Bitmap b) {
        int width = b.getWidth();
        int height = b.getHeight();
        int widthBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        b.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] result = new byte[widthBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[(y * width) + x];
                double gray = (0.299 * Color.red(pixel)) + (0.587 * Color.green(pixel)) + (0.114 * Color.blue(pixel));
                if (gray < threshold) {
                    result[(y * widthBytes) + (x / 8)] |= (byte) (128 >> (x % 8));
                }
            }
        }
        return result;
    }
}
