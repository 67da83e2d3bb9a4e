package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;

import job.PrintCommand;

import org.junit.Test;

public class CodeJobsTest extends PrinterTestBase {
    /**
     * Feeds the bitmap's ARGB pixels to ZXing; decode throws when no code is found, which fails
     * the test.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    PrintCommand code(int type, String text, int intValue) {
        PrintCommand command = command(type);
        command.text = text;
        command.intValue = intValue;
        return command;
    }

    @Test
    public void columnsAreDrawnInTheirSharesWithTheirOwnAlignAndSize() throws Exception {
        PrintCommand columns = command(15);
        columns.columnTexts = new String[] {"A", "B", "C"};
        columns.columnWidths = new int[] {1, 1, 2};
        columns.columnAligns = new int[] {0, 1, 2};
        // Widths 1, 1 and 2 out of 4 split 384 dots into columns of 96, 96 and 192.
        columns.columnSizes = new int[] {24, 24, 48};
        Bitmap row = raster(print(columns), 0);
        // The size-48 column sets the row height, so the row is taller than 48 dots.
        assertTrue(row.getHeight() > 48);
        assertTrue(measure(row, 0, 96)[2] < 24);
        int[] centred = measure(row, 96, 192);
        // The centred column spans 96 to 192, so the middle of its dots is expected near 144,
        // within 4.
        assertEquals(144, (centred[1] + centred[2]) / 2, 4);
        assertTrue(measure(row, 192, 384)[1] > 340);
        // With fewer sizes than texts createColumnsBitmap returns null, and the next send must be
        // the initialize.
        columns.columnSizes = new int[] {24, 24};
        this.thread.process(columns);
        assertArrayEquals(new byte[] {27, 64}, print(command(1)));
    }

    @Test
    public void qrCodeDecodesToItsTextAndEmptyTextSendsNothing() throws Exception {
        Bitmap qr = raster(print(code(16, "receipt 0042", 200)), 0);
        // Size 200 is the QR matrix's width and height.
        assertEquals(200, qr.getHeight());
        assertEquals("receipt 0042", decode(qr));
        this.thread.process(code(16, "", 200));
        assertArrayEquals(new byte[] {27, 64}, print(command(1)));
    }

    @Test
    public void barcodeDecodesToItsTextAcrossThePrintWidth() throws Exception {
        Bitmap barcode = raster(print(code(17, "ABC-12345", 80)), 0);
        // The barcode is encoded across printWidth, 384, at the requested height of 80.
        assertEquals(384, barcode.getWidth());
        assertEquals(80, barcode.getHeight());
        assertEquals("ABC-12345", decode(barcode));
    }

    @Test
    public void columnsDataSharesTheLineAndCutsLongColumns() throws Exception {
        PrintCommand columns = command(18);
        columns.columnTexts = new String[] {"0123456789ABCDEFGH", "ab"};
        // 384 / 12 = 32 characters shared by two columns gives 16 each: the first text is cut to
        // 16 bytes, and "ab" is padded with 14 spaces before LF.
        String line = "0123456789ABCDEFab              \n";
        assertArrayEquals(line.getBytes(StandardCharsets.US_ASCII), print(columns));
    }
}
