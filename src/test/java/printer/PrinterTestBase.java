package printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import device.StandInPrinter;

import java.util.concurrent.TimeUnit;

import job.PrintCommand;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs commands through PrinterThread.process against a fresh stand-in printer, with the settings
 * set back to their defaults through the commands that change them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {
    StandInPrinter printer;
    final PrinterThread thread = new PrinterThread();

    @Before
    public void setUp() throws Exception {
        this.printer = new StandInPrinter(0);
        PrinterManager.printerPort = this.printer.server.getLocalPort();
        int[][] defaults = {{4, 0}, {5, 24}, {6, 0}, {7, 0}, {8, 0}, {10, 0}, {11, 1}, {12, 0}, {13, 384}, {14, 384}};
        for (int[] setting : defaults) {
            set(setting[0], setting[1], setting[1]);
        }
    }

    /**
     * Processes a settings command with its value in alignment, intValue and floatValue.
     */
    void set(int type, int intValue, float floatValue) {
        PrintCommand command = command(type);
        command.alignment = intValue;
        command.intValue = intValue;
        command.floatValue = floatValue;
        this.thread.process(command);
    }

    static PrintCommand command(int type) {
        PrintCommand command = new PrintCommand();
        command.type = type;
        return command;
    }

    static Bitmap image(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Processes the command and returns what the printer received for it.
     */
    byte[] print(PrintCommand command) throws Exception {
        this.thread.process(command);
        return next();
    }

    byte[] next() throws Exception {
        return this.printer.sends.poll(10, TimeUnit.SECONDS);
    }

    /**
     * The GS v 0 raster at offset of send as a black-on-white bitmap, one pixel a dot.
     */
    static Bitmap raster(byte[] send, int offset) {
        int widthBytes = (send[offset + 4] & 255) + ((send[offset + 5] & 255) << 8);
        int height = (send[offset + 6] & 255) + ((send[offset + 7] & 255) << 8);
        Bitmap bitmap = image(widthBytes * 8, height, Color.WHITE);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < widthBytes * 8; x++) {
                if ((send[offset + 8 + (y * widthBytes) + (x / 8)] & (128 >> (x % 8))) != 0) {
                    bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        return bitmap;
    }

    /**
     * The dots of columns fromX to toX: {count, leftmost x, rightmost x, bands of rows with dots}.
     */
    static int[] measure(Bitmap bitmap, int fromX, int toX) {
        int[] result = {0, Integer.MAX_VALUE, -1, 0};
        boolean lastRowDotted = false;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            boolean rowDotted = false;
            for (int x = fromX; x < toX; x++) {
                if (bitmap.getPixel(x, y) == Color.BLACK) {
                    result[0]++;
                    result[1] = Math.min(result[1], x);
                    result[2] = Math.max(result[2], x);
                    rowDotted = true;
                }
            }
            if (rowDotted && !lastRowDotted) {
                result[3]++;
            }
            lastRowDotted = rowDotted;
        }
        return result;
    }
}
