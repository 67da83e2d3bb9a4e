package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;

import printer.PrinterManager;

/**
 * Places images on the paper as PrinterManager's alignment says.
 */
public final class PaperAlignment {
    /**
     * An image narrower than printWidth comes back on a printWidth-wide white bitmap at the left,
     * centre or right; a wider one comes back as it is.
     */
    public static Bitmap alignImage(Bitmap b) {
        int printWidth = PrinterManager.printWidth;
        if (b.getWidth() >= printWidth) {
            return b;
        }
        Layout.Alignment alignment = PrinterManager.getInstance().alignment;
        float left = 0.0f;
        if (alignment == Layout.Alignment.ALIGN_CENTER) {
            left = (printWidth - b.getWidth()) / 2;
        } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
            left = printWidth - b.getWidth();
        }
        Bitmap result = Bitmap.createBitmap(printWidth, b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(b, left, 0.0f, null);
        return result;
    }

    /**
     * Places a rendered text block on the paper the same way.
     */
    public static Bitmap alignText(Bitmap b) {
        return alignImage(b);
    }
}
