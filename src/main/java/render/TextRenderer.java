package render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.bumptech.glide.Utils;

import font.FontEntry;

import printer.PrinterManager;

import util.FontRegistry;

/**
 * Draws text in PrinterManager's settings as black on a white bitmap as wide as the text width.
 */
public final class TextRenderer {
    public static void prepare() {
        if (FontRegistry.fonts.isEmpty()) {
            FontRegistry.fonts.add(new FontEntry(Typeface.DEFAULT));
        }
    }

    /**
     * The text in the manager's current paint; null for null or empty text.
     */
    public static Bitmap renderText(String text, int connectType) {
        return render(text, connectType, PrinterManager.getInstance().textPaint.getTypeface());
    }

    /**
     * The text in font's typeface with the manager's typeface style; null for null or empty text.
     */
    public static Bitmap renderTextWithFont(int connectType, FontEntry font, String text) {
        return render(text, connectType, Typeface.create(font.typeface, PrinterManager.getInstance().typefaceStyle));
    }

    private static Bitmap render(String text, int connectType, Typeface typeface) {
        Utils.logDebug("TextRenderer", "connectType " + connectType);
        if (text == null || text.isEmpty()) {
            return null;
        }
        PrinterManager manager = PrinterManager.getInstance();
        TextPaint paint = new TextPaint(manager.textPaint);
        paint.setTypeface(typeface);
        paint.setTextScaleX(manager.textScale);
        int width = manager.textWidth > 0 ? manager.textWidth : PrinterManager.printWidth;
        StaticLayout layout = new StaticLayout(text, paint, width, manager.alignment, manager.lineSpacing, 0.0f, false);
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return bitmap;
    }
}
