package printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.bumptech.glide.Utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import job.PrintJob;

import render.TextRenderer;

import util.ByteUtils;
import util.DataCallback;

/**
 * The print settings, the drawing of columns and codes, and the way to the printer: one thread takes
 * jobQueue's jobs in order and writes each to printerHost:printerPort over a socket of its own.
 */
public final class PrinterManager {
    /**
     * Dots per line; 384 fits 58 mm paper.
     */
    public static int printWidth = 384;
    public static int connectType;
    /**
     * The printer's raw print socket.
     */
    public static String printerHost = "localhost";
    public static int printerPort = 9100;
    public static final LinkedBlockingQueue<PrintJob> jobQueue = new LinkedBlockingQueue<>();
    private static PrinterManager instance;

    public Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    public Typeface typeface = Typeface.DEFAULT;
    public TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    public int typefaceStyle = Typeface.NORMAL;
    public float textScale = 1.0f;
    /**
     * The line-spacing multiplier of text layouts.
     */
    public float lineSpacing = 1.0f;
    /**
     * The width of text layouts in dots; 0 means printWidth.
     */
    public int textWidth;

    private PrinterManager() {
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setTextSize(24.0f);
        Thread sender = new Thread(() -> {
            while (true) {
                try {
                    send(jobQueue.take());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "PrinterManager");
        sender.setDaemon(true);
        sender.start();
    }

    public static synchronized PrinterManager getInstance() {
        if (instance == null) {
            instance = new PrinterManager();
        }
        return instance;
    }

    /**
     * Writes the job's data to the printer; with a callback, hands it the reply that arrives within
     * 3 s, empty when none does.
     */
    private static void send(PrintJob job) throws Exception {
        try (Socket socket = new Socket(printerHost, printerPort)) {
            socket.getOutputStream().write(job.data);
            if (job.callback == null) {
                return;
            }
            socket.setSoTimeout(3000);
            byte[] reply = new byte[256];
            int length = 0;
            try {
                length = Math.max(0, socket.getInputStream().read(reply));
            } catch (SocketTimeoutException e) {
                Utils.logDebug("PrinterManager", "no reply");
            }
            job.callback.onReply(Arrays.copyOf(reply, length));
        }
    }

    public static void sendData(byte[] data) {
        PrintJob job = new PrintJob();
        job.data = data;
        jobQueue.offer(job);
    }

    public static void sendCommand(byte[] header, byte[] payload, DataCallback callback) {
        PrintJob job = new PrintJob();
        job.data = ByteUtils.concat(header, payload);
        job.callback = callback;
        jobQueue.offer(job);
    }

    public void setTextSize(int size) {
        this.textPaint.setTextSize(size);
    }

    public void enableUnderline() {
        this.textPaint.setUnderlineText(true);
    }

    public void disableUnderline() {
        this.textPaint.setUnderlineText(false);
    }

    public void setLineSpacing(float spacing) {
        this.lineSpacing = spacing;
    }

    public void setTextWidth(int width) {
        this.textWidth = width;
    }

    public static Bitmap createTextBitmap(String text) {
        return TextRenderer.renderText(text, connectType);
    }

    /**
     * One row of columns across printWidth: column i gets widths[i] / (sum of widths) of it, its text
     * laid out with aligns[i] (0 left, 1 centre, 2 right) at text size sizes[i]. Null when the arrays
     * differ in length.
     */
    public Bitmap createColumnsBitmap(String[] texts, int[] widths, int[] aligns, int[] sizes) {
        if (texts.length != widths.length || texts.length != aligns.length || texts.length != sizes.length) {
            return null;
        }
        int total = 0;
        for (int width : widths) {
            total += width;
        }
        StaticLayout[] layouts = new StaticLayout[texts.length];
        int height = 1;
        for (int i = 0; i < texts.length; i++) {
            TextPaint paint = new TextPaint(this.textPaint);
            paint.setTextSize(sizes[i]);
            Layout.Alignment alignment = aligns[i] == 1 ? Layout.Alignment.ALIGN_CENTER : aligns[i] == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
            layouts[i] = new StaticLayout(texts[i], paint, (printWidth * widths[i]) / total, alignment, 1.0f, 0.0f, false);
            height = Math.max(height, layouts[i].getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(printWidth, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (StaticLayout layout : layouts) {
            layout.draw(canvas);
            canvas.translate(layout.getWidth(), 0.0f);
        }
        return bitmap;
    }

    public Bitmap createQrCodeBitmap(String text, int size) throws Exception {
        return toBitmap(new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size));
    }

    public Bitmap createBarCodeBitmap(String text, int height) throws Exception {
        return toBitmap(new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, printWidth, height));
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * One line of printer text: printWidth / 12 characters shared equally by the columns, each
     * column's GBK bytes cut or padded with spaces to its share, then LF.
     */
    public byte[] createColumnsData(String[] texts) {
        int share = (printWidth / 12) / texts.length;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (String text : texts) {
            byte[] bytes = text.getBytes(Charset.forName("GBK"));
            byte[] column = Arrays.copyOf(bytes, share);
            Arrays.fill(column, Math.min(bytes.length, share), share, (byte) 32);
            line.write(column, 0, share);
        }
        line.write(10);
        return line.toByteArray();
    }
}
