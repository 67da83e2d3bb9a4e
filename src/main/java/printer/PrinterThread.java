/*
 * Turns queued print commands into printer bytes on a worker thread. The run loop peeks at the
 * head of PrintQueue.commands, sets printing and hands the command to process. For each command,
 * process either changes shared PrinterManager state (alignment, typeface, text size, line
 * spacing, connect type, print width) or builds a bitmap, encodes it with one of the static
 * encoders behind the GS v 0 header, and passes the bytes to PrinterManager. Every encoder reads
 * PrinterManager.printWidth, so a print-width command changes how all later images are scaled.
 * After each command, process removes it from the queue and clears printing, even when it threw.
 */
package printer;

import callback.ResponseCallback;

import com.bumptech.glide.PaperAlignment;
import com.bumptech.glide.Utils;

import logging.LogFormatter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextPaint;

import render.TextRenderer;

import queue.PrintQueue;

import util.ByteUtils;
import util.DataCallback;
import util.FontRegistry;

import job.PrintCommand;
import job.PrintJob;

public final class PrinterThread implements Runnable {
    /**
     * The last bitmap built or received by an image command. It is overwritten by each such
     * command and is not cleared between commands.
     */
    public Bitmap bitmap;
    /**
     * Bytes built by the latest process call. It is reset to an empty array at the start of every
     * call and is also its return value.
     */
    public byte[] data;
    /**
     * Set by run just before process and cleared by process when it finishes. While it is true,
     * the loop picks up no new command.
     */
    public boolean printing = false;

    /**
     * Starts with an empty array so that data is never null, even before the first command.
     */
    public PrinterThread() {
        this.data = new byte[0];
    }

    /**
     * Scales the bitmap down only when it is wider than printWidth. The target width is printWidth
     * rounded up to a multiple of 8, and the height keeps the aspect ratio. For example, with
     * printWidth 380, a 500x250 bitmap becomes 384x192. Narrower bitmaps keep their size. A
     * zero-width bitmap throws ArithmeticException at the height division, and process catches it.
     */
    public static byte[] encodeRaster(Bitmap bitmap) {
        int printWidth = PrinterManager.printWidth;
        Utils.logDebug("IminPrintUtils_PrinterThread", LogFormatter.format(printWidth, "------>返回值 getBitmapByte newWidth ", "     ").append(bitmap.getWidth()).toString());
        Utils.logDebug("IminPrintUtils_PrinterThread", "------>返回值 getBitmapByte newWidth 3 " + printWidth + "     " + bitmap.getWidth());
        int targetWidth = ((printWidth + 7) / 8) * 8;
        int targetHeight = (bitmap.getHeight() * targetWidth) / bitmap.getWidth();
        if (bitmap.getWidth() > printWidth) {
            bitmap = Utils.scale(targetWidth, targetHeight, bitmap);
        }
        // Bytes per raster row, rounded up. A width of 384 gives 48, and a width of 300 gives 37 +
        // 1 = 38.
        int widthBytes = bitmap.getWidth() % 8 == 0 ? bitmap.getWidth() / 8 : (bitmap.getWidth() / 8) + 1;
        int height = bitmap.getHeight();
        byte[] raster = Utils.toRaster(118, bitmap);
        // Eight extra bytes make room for the header in front of the raster data from
        // Utils.toRaster.
        byte[] result = new byte[raster.length + 8];
        // GS v 0: raster bit image header
        result[0] = 29;
        result[1] = 118;
        result[2] = 48;
        result[3] = 0;
        // Width in bytes and height in dots are written low byte first. For example, a height of
        // 600 gives 88 (600 % 256) and then 2 (600 / 256).
        result[4] = (byte) (widthBytes % 256);
        result[5] = (byte) (widthBytes / 256);
        result[6] = (byte) (height % 256);
        result[7] = (byte) (height / 256);
        for (int i = 0; i < raster.length; i++) {
            result[i + 8] = raster[i];
        }
        return result;
    }

    /**
     * Packs the pixels itself instead of using Utils.toRaster. When scaling is needed it uses
     * filtered Bitmap.createScaledBitmap with the same rounded target size as the other encoders.
     */
    public static byte[] encodeThresholdRaster(Bitmap bitmap) {
        Utils.logDebug("IminPrintUtils_PrinterThread", "------>返回值 getBitmapByte1 3      " + bitmap.getWidth());
        int printWidth = PrinterManager.printWidth;
        if (bitmap.getWidth() > printWidth) {
            int targetWidth = ((printWidth + 7) / 8) * 8;
            int targetHeight = (bitmap.getHeight() * targetWidth) / bitmap.getWidth();
            Utils.logDebug("IminPrintUtils_PrinterThread", LogFormatter.format(printWidth, "------>返回值 getBitmapByte newWidth 2  ", "     ").append(bitmap.getWidth()).toString());
            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rounds the row width up to whole bytes. The remainder is kept because the last byte of
        // each row depends on it.
        int widthBytes = width / 8;
        int remainder = width % 8;
        if (remainder > 0) {
            widthBytes++;
        }
        // The buffer size is exact: one header plus widthBytes bytes for each row, so every index
        // up to the end is written.
        byte[] result = new byte[(widthBytes * height) + 8];
        // GS v 0: raster bit image header
        result[0] = 29;
        result[1] = 118;
        result[2] = 48;
        result[3] = 0;
        // Casting to byte keeps only the low 8 bits, and the shift by 8 supplies the high byte.
        // This gives the same little-endian layout as the % 256 and / 256 form in the other
        // encoders.
        result[4] = (byte) widthBytes;
        result[5] = (byte) (widthBytes >> 8);
        result[6] = (byte) height;
        result[7] = (byte) (height >> 8);
        // out is the write position after the 8-byte header. pixel walks the ARGB array in row
        // order and must advance exactly width times per row.
        int out = 8;
        int pixel = 0;
        // every pixel other than pure white becomes a printed dot
        for (int row = 0; row < height; row++) {
            // Every byte except the last one in a row packs 8 pixels, leftmost first, into bits
            // 128 down to 1. The test "less than -1" treats pixels as signed ARGB ints: opaque
            // white, 0xFFFFFFFF, is -1 and stays blank, and any pixel with alpha below 0x80 is
            // non-negative and also stays blank.
            for (int column = 0; column < widthBytes - 1; column++) {
                int value = pixels[pixel] < -1 ? 128 : 0;
                if (pixels[pixel + 1] < -1) {
                    value += 64;
                }
                if (pixels[pixel + 2] < -1) {
                    value += 32;
                }
                if (pixels[pixel + 3] < -1) {
                    value += 16;
                }
                if (pixels[pixel + 4] < -1) {
                    value += 8;
                }
                if (pixels[pixel + 5] < -1) {
                    value += 4;
                }
                if (pixels[pixel + 6] < -1) {
                    value += 2;
                }
                // Together with the increment after the last test, this moves pixel forward 8
                // positions for each full byte.
                pixel += 7;
                if (pixels[pixel] < -1) {
                    value += 1;
                }
                pixel++;
                result[out] = (byte) value;
                out++;
            }
            // Builds the final byte of the row. If the width divides by 8, the loop counts bit
            // from 8 down to 1 and takes 8 pixels weighted 128 to 1. Otherwise it takes only the
            // remainder pixels, left-aligned, and leaves the low bits zero. For a width of 12, one
            // full byte covers 8 pixels and then 4 pixels fill bits 128, 64, 32 and 16, so pixel
            // advances 12 per row.
            int lastValue = 0;
            if (remainder == 0) {
                for (int bit = 8; bit > remainder; bit--) {
                    if (pixels[pixel] < -1) {
                        lastValue += 1 << (bit - 1);
                    }
                    pixel++;
                }
            } else {
                for (int bit = 0; bit < remainder; bit++) {
                    if (pixels[pixel] < -1) {
                        lastValue += 1 << (7 - bit);
                    }
                    pixel++;
                }
            }
            result[out] = (byte) lastValue;
            out++;
        }
        return result;
    }

    /**
     * Runs the same steps as encodeRaster, including the toRaster argument 118, but with less
     * logging. In process it is used only by the command that queues a PrintJob instead of sending
     * directly.
     */
    public static byte[] encodeRasterMode118(Bitmap bitmap) {
        Utils.logDebug("IminPrintUtils_PrinterThread", "------>返回值 getBitmapByte2 3      " + bitmap.getWidth());
        int printWidth = PrinterManager.printWidth;
        int targetWidth = ((printWidth + 7) / 8) * 8;
        int targetHeight = (bitmap.getHeight() * targetWidth) / bitmap.getWidth();
        if (bitmap.getWidth() > printWidth) {
            bitmap = Utils.scale(targetWidth, targetHeight, bitmap);
        }
        int widthBytes = bitmap.getWidth() % 8 == 0 ? bitmap.getWidth() / 8 : (bitmap.getWidth() / 8) + 1;
        int height = bitmap.getHeight();
        byte[] raster = Utils.toRaster(118, bitmap);
        byte[] result = new byte[raster.length + 8];
        result[0] = 29;
        result[1] = 118;
        result[2] = 48;
        result[3] = 0;
        result[4] = (byte) (widthBytes % 256);
        result[5] = (byte) (widthBytes / 256);
        result[6] = (byte) (height % 256);
        result[7] = (byte) (height / 256);
        for (int i = 0; i < raster.length; i++) {
            result[i + 8] = raster[i];
        }
        return result;
    }

    /**
     * Converts the bitmap to black and white with error diffusion before packing. The steps are:
     * scale as in the other encoders, call Utils.onWhite, draw through a zero-saturation color
     * filter into a new bitmap, diffuse the error, and pack with toRaster argument 98.
     */
    public static byte[] encodeDitheredRaster(Bitmap bitmap) {
        Utils.logDebug("IminPrintUtils_PrinterThread", "------>返回值 getBitmapByte2 3      " + bitmap.getWidth());
        int printWidth = PrinterManager.printWidth;
        int targetWidth = ((printWidth + 7) / 8) * 8;
        int targetHeight = (bitmap.getHeight() * targetWidth) / bitmap.getWidth();
        if (bitmap.getWidth() > printWidth) {
            bitmap = Utils.scale(targetWidth, targetHeight, bitmap);
        }
        Bitmap source = Utils.onWhite(bitmap);
        Bitmap grayBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(grayBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        // Zero saturation makes the red, green and blue channels equal, so reading only the red
        // channel below gives the gray level from 0 to 255.
        colorMatrix.setSaturation(0.0f);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(source, 0.0f, 0.0f, paint);
        int width = grayBitmap.getWidth();
        int height = grayBitmap.getHeight();
        int[] pixels = new int[width * height];
        grayBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] gray = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = (y * width) + x;
                gray[index] = (pixels[index] & 0xFF0000) >> 16;
            }
        }
        // Floyd-Steinberg error diffusion to black and white
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = (y * width) + x;
                // Levels of 128 or more become white and carry the negative error level - 255.
                // Lower levels become black and carry the level itself. Diffused levels are never
                // clamped, so they can fall outside 0 to 255, and only the test against 128
                // matters.
                int error = gray[index];
                if (error >= 128) {
                    // The pixel array is reused as the output image.
                    pixels[index] = Color.WHITE;
                    error -= 255;
                } else {
                    pixels[index] = Color.BLACK;
                }
                // Interior pixels pass 7/16 of the error right, 5/16 down, 1/16 down-right and,
                // when x > 0, 3/16 down-left. Division is integer, truncating toward zero. For
                // gray 200, the error is -55, and the shares are -24 right, -17 down, -3
                // down-right and -10 down-left.
                if (x < width - 1 && y < height - 1) {
                    int right = index + 1;
                    gray[right] = gray[right] + ((error * 7) / 16);
                    gray[((y + 1) * width) + x] = gray[((y + 1) * width) + x] + ((error * 5) / 16);
                    gray[((y + 1) * width) + x + 1] = gray[((y + 1) * width) + x + 1] + (error / 16);
                    if (x > 0) {
                        gray[((y + 1) * width) + x - 1] = gray[((y + 1) * width) + x - 1] + ((error * 3) / 16);
                    }
                } else if (x == width - 1 && y < height - 1) {
                    gray[((y + 1) * width) + x] = gray[((y + 1) * width) + x] + ((error * 5) / 16);
                } else if (x < width - 1 && y == height - 1) {
                    int right = index + 1;
                    gray[right] = gray[right] + ((error * 7) / 16);
                }
            }
        }
        // Builds the output bitmap from the reused pixel array, using the grayscale bitmap's
        // config.
        Bitmap dithered = Bitmap.createBitmap(width, height, grayBitmap.getConfig());
        dithered.setPixels(pixels, 0, width, 0, 0, width, height);
        int widthBytes = dithered.getWidth() % 8 == 0 ? dithered.getWidth() / 8 : (dithered.getWidth() / 8) + 1;
        int ditheredHeight = dithered.getHeight();
        byte[] raster = Utils.toRaster(98, dithered);
        byte[] result = new byte[raster.length + 8];
        result[0] = 29;
        result[1] = 118;
        result[2] = 48;
        result[3] = 0;
        result[4] = (byte) (widthBytes % 256);
        result[5] = (byte) (widthBytes / 256);
        result[6] = (byte) (ditheredHeight % 256);
        result[7] = (byte) (ditheredHeight / 256);
        for (int i = 0; i < raster.length; i++) {
            result[i + 8] = raster[i];
        }
        return result;
    }

    /**
     * Runs the same steps as encodeRaster but calls Utils.toRaster with 98. process uses it for
     * rendered text, column, QR code and barcode bitmaps.
     */
    public static byte[] encodeRasterMode98(Bitmap bitmap) {
        Utils.logDebug("IminPrintUtils_PrinterThread", "------>返回值 getBitmapByte2 3      " + bitmap.getWidth());
        int printWidth = PrinterManager.printWidth;
        int targetWidth = ((printWidth + 7) / 8) * 8;
        int targetHeight = (bitmap.getHeight() * targetWidth) / bitmap.getWidth();
        if (bitmap.getWidth() > printWidth) {
            bitmap = Utils.scale(targetWidth, targetHeight, bitmap);
        }
        int widthBytes = bitmap.getWidth() % 8 == 0 ? bitmap.getWidth() / 8 : (bitmap.getWidth() / 8) + 1;
        int height = bitmap.getHeight();
        byte[] raster = Utils.toRaster(98, bitmap);
        byte[] result = new byte[raster.length + 8];
        result[0] = 29;
        result[1] = 118;
        result[2] = 48;
        result[3] = 0;
        result[4] = (byte) (widthBytes % 256);
        result[5] = (byte) (widthBytes / 256);
        result[6] = (byte) (height % 256);
        result[7] = (byte) (height / 256);
        for (int i = 0; i < raster.length; i++) {
            result[i + 8] = raster[i];
        }
        return result;
    }

    /**
     * Runs one command and returns the bytes it built: empty for commands that only change
     * settings, or that failed before any bytes were set. Every exception is caught and only
     * printed. The command is always removed from the queue and printing is always cleared
     * afterwards, so a failing command is not picked up again by run.
     */
    public final byte[] process(PrintCommand cmd) {
        try {
            // Clears the previous command's bytes, so settings commands and unknown types return
            // an empty array.
            this.data = new byte[0];
            if (PrintQueue.debugMode == 1) {
                Utils.logDebug("IminPrintUtils_PrinterThread", "position:111   " + cmd.toString());
            }
            switch (cmd.type) {
                case 1: {
                    PrinterManager.getInstance();
                    Utils.logInfo("IminPrintUtilsTH", "getClearPrint  ");
                    // ESC @: initialize printer
                    this.data = new byte[]{27, 64};
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                // Sends the command's bytes unchanged. data then refers to the command's own
                // array, not a copy.
                case 3: {
                    this.data = cmd.bytes;
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 4: {
                    PrinterManager manager = PrinterManager.getInstance();
                    int alignment = cmd.alignment;
                    Utils.logDebug("test_1_22", "setAlignment   " + alignment);
                    // Any alignment other than 0, 1 or 2 leaves the current alignment unchanged.
                    if (alignment == 0) {
                        manager.alignment = Layout.Alignment.ALIGN_NORMAL;
                    } else if (alignment == 1) {
                        manager.alignment = Layout.Alignment.ALIGN_CENTER;
                    } else if (alignment == 2) {
                        manager.alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    }
                    break;
                }
                case 5:
                    PrinterManager.getInstance().setTextSize(cmd.intValue);
                    break;
                case 6: {
                    PrinterManager manager = PrinterManager.getInstance();
                    Typeface typeface = cmd.typeface;
                    // A null typeface falls back to Typeface.DEFAULT. The shared TextPaint is
                    // created on first use, whichever of the two typeface commands arrives first.
                    manager.typeface = typeface == null ? Typeface.DEFAULT : typeface;
                    if (manager.textPaint == null) {
                        manager.textPaint = new TextPaint();
                    }
                    manager.textPaint.setTypeface(manager.typeface);
                    break;
                }
                case 7: {
                    PrinterManager manager = PrinterManager.getInstance();
                    manager.typefaceStyle = cmd.intValue;
                    if (manager.textPaint == null) {
                        manager.textPaint = new TextPaint();
                    }
                    // Combines the stored typeface with the new style. The typeface command above
                    // sets the plain face again and drops the style, so the order of these two
                    // commands decides the result.
                    manager.textPaint.setTypeface(Typeface.create(manager.typeface, manager.typefaceStyle));
                    break;
                }
                case 8: {
                    PrinterManager manager = PrinterManager.getInstance();
                    float value = cmd.floatValue;
                    // Zero or negative scales become 1.0; NaN fails the test and is stored as is.
                    if (value <= 0.0f) {
                        value = 1.0f;
                    }
                    manager.textScale = value;
                    break;
                }
                case 9:
                    PrinterManager.getInstance().enableUnderline();
                    break;
                case 10:
                    PrinterManager.getInstance().disableUnderline();
                    break;
                case 11:
                    PrinterManager.getInstance().setLineSpacing(cmd.floatValue);
                    break;
                case 12: {
                    PrinterManager.getInstance();
                    PrinterManager.connectType = cmd.intValue;
                    break;
                }
                case 13: {
                    PrinterManager.getInstance();
                    // Affects only later image commands, because every encoder reads printWidth
                    // when it is called.
                    PrinterManager.printWidth = cmd.intValue;
                    break;
                }
                case 14:
                    PrinterManager.getInstance().setTextWidth(cmd.intValue);
                    break;
                case 15: {
                    // The log shows whether the bitmap is null. A null bitmap makes
                    // encodeRasterMode98 throw at getWidth, the catch below handles it, and
                    // nothing is sent.
                    bitmap = PrinterManager.getInstance().createColumnsBitmap(cmd.columnTexts, cmd.columnWidths, cmd.columnAligns, cmd.columnSizes);
                    Utils.logDebug("IminPrintUtils_PrinterThread", "------> printColumnsText 3      " + (bitmap == null));
                    this.data = encodeRasterMode98(bitmap);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 16: {
                    bitmap = PrinterManager.getInstance().createQrCodeBitmap(cmd.text, cmd.intValue);
                    this.data = encodeRasterMode98(bitmap);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 17: {
                    bitmap = PrinterManager.getInstance().createBarCodeBitmap(cmd.text, cmd.intValue);
                    this.data = encodeRasterMode98(bitmap);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 18: {
                    this.data = PrinterManager.getInstance().createColumnsData(cmd.columnTexts);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 21:
                case 23:
                case 254: {
                    // Aligns the image with PaperAlignment, passes it through Utils.onWhite and
                    // then encodes it with encodeRaster.
                    bitmap = PaperAlignment.alignImage(cmd.bitmap);
                    bitmap = Utils.onWhite(bitmap);
                    this.data = encodeRaster(bitmap);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 22:
                case 24: {
                    // Each bitmap is aligned, passed through onWhite and encoded, then appended to
                    // data, which starts empty. The result goes out in one send. An empty list
                    // sends an empty array. If any bitmap throws, nothing is sent, but the bytes
                    // built so far are still returned.
                    for (int i = 0; i < cmd.bitmaps.size(); i++) {
                        byte[] encoded = encodeRaster(Utils.onWhite(PaperAlignment.alignImage(cmd.bitmaps.get(i))));
                        this.data = ByteUtils.concat(this.data, encoded);
                    }
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 26: {
                    // Uses the command's bitmap directly, with no alignment or onWhite step, and
                    // the encoder's own pixel threshold.
                    this.data = encodeThresholdRaster(cmd.bitmap);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 27:
                case 28: {
                    bitmap = cmd.bitmap;
                    bitmap = Utils.onWhite(bitmap);
                    this.data = encodeRaster(bitmap);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 29: {
                    PrinterManager.getInstance();
                    int connectType = PrinterManager.connectType;
                    Utils.logInfo("IminPrintUtilsTH", "接收到要打印的文字 bitmaps.size()=== 77373r6r6r6  connectType==     " + connectType + "   0");
                    // Rendering takes the current connect type. Alignment runs only on a non-null
                    // result. A null result makes the encoder throw, and the catch handles it.
                    Bitmap rendered = TextRenderer.renderText(cmd.text, connectType);
                    if (rendered != null) {
                        rendered = PaperAlignment.alignText(rendered);
                    }
                    bitmap = rendered;
                    this.data = encodeRasterMode98(rendered);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 30: {
                    PrinterManager.getInstance();
                    bitmap = PrinterManager.createTextBitmap(cmd.text);
                    this.data = encodeRasterMode98(bitmap);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 31: {
                    PrinterManager.getInstance();
                    // prepare is called before every render. This command and the next one run
                    // identical code, both using the first entry of FontRegistry.fonts. An empty
                    // font list throws, and the catch handles it.
                    TextRenderer.prepare();
                    Bitmap rendered = TextRenderer.renderTextWithFont(PrinterManager.connectType, FontRegistry.fonts.get(0), cmd.text);
                    if (rendered != null) {
                        rendered = PaperAlignment.alignText(rendered);
                    }
                    bitmap = rendered;
                    this.data = encodeRasterMode98(rendered);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 32: {
                    PrinterManager.getInstance();
                    TextRenderer.prepare();
                    Bitmap rendered = TextRenderer.renderTextWithFont(PrinterManager.connectType, FontRegistry.fonts.get(0), cmd.text);
                    if (rendered != null) {
                        rendered = PaperAlignment.alignText(rendered);
                    }
                    bitmap = rendered;
                    this.data = encodeRasterMode98(rendered);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 33: {
                    // Unlike the other image commands, the bytes are not sent here. They are
                    // wrapped in a raw, immediate PrintJob with no callback and offered to
                    // PrinterManager.jobQueue.
                    bitmap = cmd.bitmap;
                    bitmap = Utils.onWhite(bitmap);
                    this.data = encodeRasterMode118(bitmap);
                    PrinterManager.getInstance();
                    PrintJob printJob = new PrintJob();
                    printJob.raw = true;
                    printJob.immediate = true;
                    printJob.data = this.data;
                    printJob.callback = null;
                    PrinterManager.jobQueue.offer(printJob);
                    break;
                }
                case 34: {
                    // No onWhite call is made here because encodeDitheredRaster calls it itself.
                    // This command and the next one do the same work.
                    bitmap = PaperAlignment.alignImage(cmd.bitmap);
                    this.data = encodeDitheredRaster(bitmap);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 35: {
                    bitmap = PaperAlignment.alignImage(cmd.bitmap);
                    this.data = encodeDitheredRaster(bitmap);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 36: {
                    bitmap = PaperAlignment.alignImage(cmd.bitmap);
                    bitmap = Utils.onWhite(bitmap);
                    this.data = encodeRaster(bitmap);
                    PrinterManager.getInstance();
                    PrinterManager.sendData(this.data);
                    break;
                }
                case 80:
                case 81: {
                    PrinterManager.getInstance();
                    // Sends the command's payload with a new 5-byte header and a DataCallback
                    // built from 16 and the command. process writes nothing into the header and
                    // leaves data empty.
                    byte[] header = new byte[5];
                    byte[] payload = cmd.bytes;
                    DataCallback callback = new DataCallback(16, cmd);
                    PrinterManager.sendCommand(header, payload, callback);
                    break;
                }
                case 82: {
                    PrinterManager.getInstance();
                    // Same pattern as the cases above, with a 19-byte header and a
                    // ResponseCallback built from 17 and the command.
                    byte[] header = new byte[19];
                    byte[] payload = cmd.bytes;
                    ResponseCallback callback = new ResponseCallback(17, cmd);
                    PrinterManager.sendCommand(header, payload, callback);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removal runs after the try block so that it happens even when the command threw. The
        // command remained at the queue head, because run only peeks at it.
        PrintQueue.commands.remove(cmd);
        this.printing = false;
        return this.data;
    }

    @Override
    public final void run() {
        // Gives this thread a Looper. Looper.prepare throws if the thread already has one, so run
        // must start on a thread that has no Looper.
        Looper.prepare();
        while (true) {
            try {
                try {
                    // process runs on this same thread and clears printing before it returns. The
                    // flag only stops a new command from starting while one is still in progress.
                    if (!this.printing) {
                        if (PrintQueue.commands != null && PrintQueue.commands.size() > 0) {
                            // peek leaves the command in the queue, and process removes it when it
                            // finishes. A command that keeps coming back as the head of the queue
                            // is therefore handled again on the next pass.
                            PrintCommand printCommand = PrintQueue.commands.peek();
                            if (printCommand != null) {
                                this.printing = true;
                                process(printCommand);
                            }
                        } else {
                            // When the queue is empty, each idle pass waits about 62 ms in total
                            // (50, then 2, then 10). When there are commands, about 12 ms passes
                            // between them.
                            SystemClock.sleep(50L);
                        }
                        SystemClock.sleep(2L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            SystemClock.sleep(10L);
        }
    }
}
