package job;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;

import java.util.List;

/**
 * One queued command; type selects what PrinterThread does and which fields it reads.
 */
public class PrintCommand {
    public int type;
    public byte[] bytes;
    public int alignment;
    public int intValue;
    public float floatValue;
    public Typeface typeface;
    public String text;
    public Bitmap bitmap;
    public List<Bitmap> bitmaps;
    public String[] columnTexts;
    public int[] columnWidths;
    public int[] columnAligns;
    public int[] columnSizes;
    /**
     * Receives the printer's reply to types 80, 81 and 82.
     */
    public Handler handler;
}
