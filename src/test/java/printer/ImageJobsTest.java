/*
 * Tests how commands reach the printer: the worker's order over PrintQueue, initialize and raw
 * bytes, and the settings that change later images. It checks the GS v 0 raster sent for each
 * image command type, including placement, threshold, flattening on white and dithering. It also
 * covers debug logging and recovery when nothing listens on the printer port. Settings are changed
 * through the helper set and reset to defaults before each test.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.util.Log;

import device.StandInPrinter;

import java.net.ServerSocket;
import java.util.Arrays;

import job.PrintCommand;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import queue.PrintQueue;

public class ImageJobsTest extends PrinterTestBase {
    @Test
    public void workerTakesQueuedCommandsInOrderAndDropsUnknownTypes() throws Exception {
        PrintCommand first = command(3);
        first.bytes = new byte[] {1};
        PrintCommand second = command(3);
        second.bytes = new byte[] {2};
        // Type 999 must be dropped: only first and second arrive, in order, and after 200 ms the
        // queue is empty.
        PrintQueue.commands.addAll(Arrays.asList(first, command(999), second));
        assertArrayEquals(new byte[] {1}, next());
        assertArrayEquals(new byte[] {2}, next());
        Thread.sleep(200);
        assertTrue(PrintQueue.commands.isEmpty());
    }

    @Test
    public void initializeAndRawBytes() throws Exception {
        // Type 1 sends ESC @, bytes 27 and 64.
        assertArrayEquals(new byte[] {27, 64}, print(command(1)));
        PrintCommand raw = command(3);
        raw.bytes = new byte[] {10, 0, -1};
        assertArrayEquals(raw.bytes, print(raw));
    }

    @Test
    public void connectTypeAndPrintWidthScaleLaterImages() throws Exception {
        set(12, 2, 0);
        // Type 12 stores its value in PrinterManager.connectType.
        assertEquals(2, PrinterManager.connectType);
        set(13, 203, 0);
        PrintCommand image = command(27);
        image.bitmap = image(300, 150, Color.BLACK);
        byte[] send = print(image);
        // 203 rounds up to 208 dots, 26 bytes; 150 * 208 / 300 = 104 rows
        assertArrayEquals(new byte[] {29, 118, 48, 0, 26, 0, 104, 0}, Arrays.copyOf(send, 8));
    }

    @Test
    public void placedImagesArePrintedAtThreshold118() throws Exception {
        set(4, 1, 0);
        for (int type : new int[] {21, 23, 254, 36}) {
            PrintCommand image = command(type);
            // gray 110 prints at threshold 118 (not at 98)
            image.bitmap = image(96, 2, Color.rgb(110, 110, 110));
            byte[] send = print(image);
            // Header: width 48 bytes (384 dots) and 2 rows.
            assertArrayEquals(new byte[] {29, 118, 48, 0, 48, 0, 2, 0}, Arrays.copyOf(send, 8));
            byte[] row = new byte[48];
            Arrays.fill(row, 18, 30, (byte) -1);
            assertArrayEquals(row, Arrays.copyOfRange(send, 8, 56));
            assertArrayEquals(row, Arrays.copyOfRange(send, 56, 104));
        }
    }

    @Test
    public void imageListsGoOutInOneSendWithAHeaderEach() throws Exception {
        for (int type : new int[] {22, 24}) {
            PrintCommand images = command(type);
            images.bitmaps = Arrays.asList(image(8, 1, Color.BLACK), image(16, 3, Color.BLACK));
            byte[] send = print(images);
            // Each image is placed on 384 dots, giving an 8-byte header plus 48 bytes per row: 1
            // row, then 3 rows.
            assertEquals(8 + 48 + 8 + (48 * 3), send.length);
            assertArrayEquals(new byte[] {29, 118, 48, 0, 48, 0, 1, 0, -1, 0}, Arrays.copyOf(send, 10));
            // Offset 56 = 8 + 48, where the second header begins; its 16-wide image sets two full
            // bytes.
            assertArrayEquals(new byte[] {29, 118, 48, 0, 48, 0, 3, 0, -1, -1, 0}, Arrays.copyOfRange(send, 56, 67));
        }
    }

    @Test
    public void thresholdRasterPrintsEveryOpaqueNonWhitePixelUnplaced() throws Exception {
        PrintCommand image = command(26);
        image.bitmap = image(9, 1, Color.TRANSPARENT);
        image.bitmap.setPixel(0, 0, Color.BLACK);
        image.bitmap.setPixel(8, 0, 0xFFFEFEFE);
        // Unplaced, a 9-wide image takes 2 bytes per row. The black pixel at x 0 and the
        // near-white pixel at x 8 each set the top bit of their byte, while transparent pixels
        // stay clear.
        assertArrayEquals(new byte[] {29, 118, 48, 0, 2, 0, 1, 0, -128, -128}, print(image));
    }

    @Test
    public void imagesAreFlattenedOnWhiteWithoutPlacement() throws Exception {
        for (int type : new int[] {27, 28}) {
            PrintCommand image = command(type);
            image.bitmap = image(16, 1, Color.TRANSPARENT);
            image.bitmap.setPixel(1, 0, Color.BLACK);
            // Transparent pixels become white and stay clear, the black pixel at x 1 sets bit 64,
            // and the row keeps the image's 2 bytes.
            assertArrayEquals(new byte[] {29, 118, 48, 0, 2, 0, 1, 0, 64, 0}, print(image));
        }
    }

    @Test
    public void rawImmediateJobReachesThePrinter() throws Exception {
        PrintCommand image = command(33);
        image.bitmap = image(8, 1, Color.rgb(110, 110, 110));
        // All 8 gray pixels print, giving one set byte in a 1-byte row.
        assertArrayEquals(new byte[] {29, 118, 48, 0, 1, 0, 1, 0, -1}, print(image));
    }

    @Test
    public void ditheredGrayPrintsAboutHalfItsDots() throws Exception {
        for (int type : new int[] {34, 35}) {
            PrintCommand image = command(type);
            image.bitmap = image(64, 64, Color.rgb(128, 128, 128));
            // Measuring columns 0 to 384 needs a raster at least that wide; 64 × 64 = 4096 pixels,
            // so about half of them are expected as dots.
            int[] dots = measure(raster(print(image), 0), 0, 384);
            assertTrue(dots[0] > 1800 && dots[0] < 2300);
            // The rightmost dot at x 63 keeps the image at the left edge.
            assertEquals(63, dots[2]);
        }
    }

    @Test
    public void debugModeLogsEachCommand() throws Exception {
        PrintQueue.debugMode = 1;
        this.thread.process(command(999));
        // The static flag is reset at once so that other tests do not log.
        PrintQueue.debugMode = 0;
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.DEBUG && log.msg.startsWith("position:111")));
    }

    @Test
    public void unreachablePrinterDropsTheJobAndTheNextStillArrives() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        PrinterManager.printerPort = closed.getLocalPort();
        // A port bound and then closed has no listener, so the connect fails; the sender thread
        // catches the exception and keeps taking jobs.
        closed.close();
        this.thread.process(command(1));
        while (!PrinterManager.jobQueue.isEmpty()) {
            Thread.sleep(10);
        }
        // Waits until the job has been taken, then gives its failed connect time to finish before
        // a listener appears.
        Thread.sleep(300);
        StandInPrinter listening = new StandInPrinter(PrinterManager.printerPort);
        PrintCommand raw = command(3);
        raw.bytes = new byte[] {5};
        this.thread.process(raw);
        // The raw byte arriving on the same port shows the failed job did not stop the sender.
        assertArrayEquals(new byte[] {5}, listening.sends.poll(10, java.util.concurrent.TimeUnit.SECONDS));
    }
}
