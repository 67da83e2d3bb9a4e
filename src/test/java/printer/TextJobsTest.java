/*
 * Checks that text print commands produce rasters whose size, position and ink respond to settings
 * applied beforehand through set or through commands run on the shared thread. Helpers fill a
 * command's text, print it, take raster 0 from the returned bytes and measure it across 384 dots.
 * Settings carry over between prints within a test, so each test compares a print before and after
 * one change.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import job.PrintCommand;

import org.junit.Test;

import util.FontRegistry;

public class TextJobsTest extends PrinterTestBase {
    /**
     * Only the text field is filled; the command's type decides how print handles it.
     */
    byte[] printText(int type, String text) throws Exception {
        PrintCommand command = command(type);
        command.text = text;
        return print(command);
    }

    Bitmap text(String text) throws Exception {
        return raster(printText(29, text), 0);
    }

    int[] measure(String text) throws Exception {
        // The 384 is the width the alignment checks treat as the paper; tests read index 0 as an
        // ink count, 1 and 2 as left and right edges, and 3 as a line count.
        return measure(text(text), 0, 384);
    }

    @Test
    public void alignmentPlacesTextLeftCentreOrRight() throws Exception {
        assertTrue(measure("ii")[1] < 8);
        set(4, 1, 0);
        int[] centred = measure("ii");
        // The centre of 384 dots is 192, and the edge midpoint may stray by up to 6, so edges 184
        // and 206 give 195 and pass.
        assertEquals(192, (centred[1] + centred[2]) / 2, 6);
        set(4, 2, 0);
        assertTrue(measure("ii")[2] > 376);
        set(4, 7, 0);
        assertTrue(measure("ii")[2] > 376);
    }

    @Test
    public void biggerTextSizeGivesATallerRaster() throws Exception {
        int height = text("Total").getHeight();
        set(5, 48, 0);
        assertTrue(text("Total").getHeight() > height * 3 / 2);
    }

    @Test
    public void typefaceIsUsedAndNullFallsBackToDefault() throws Exception {
        byte[] plain = printText(29, "Wii 10");
        PrintCommand monospace = command(6);
        monospace.typeface = Typeface.MONOSPACE;
        this.thread.process(monospace);
        // A typeface set through command 6 must change the next print, and command 6 with no
        // typeface must restore the original bytes.
        assertFalse(java.util.Arrays.equals(plain, printText(29, "Wii 10")));
        this.thread.process(command(6));
        assertArrayEquals(plain, printText(29, "Wii 10"));
    }

    @Test
    public void boldTextHasMoreDots() throws Exception {
        int dots = measure("Total 12.50")[0];
        set(7, Typeface.BOLD, 0);
        assertTrue(measure("Total 12.50")[0] > dots * 6 / 5);
    }

    @Test
    public void textScaleWidensTextAndZeroMeansOne() throws Exception {
        int right = measure("Total")[2];
        set(8, 0, 2.0f);
        assertTrue(measure("Total")[2] > right * 9 / 5);
        set(8, 0, 0.0f);
        // A scale of 0 must reproduce the unscaled right edge exactly.
        assertEquals(right, measure("Total")[2]);
    }

    @Test
    public void underlineAddsALineUnderTheTextUntilTurnedOff() throws Exception {
        int[] plain = measure("Total");
        set(9, 0, 0);
        int[] underlined = measure("Total");
        // Index 3 equal to 2 means the underline is counted as a second row under the text.
        assertTrue(underlined[0] > plain[0] && underlined[3] == 2);
        set(10, 0, 0);
        assertEquals(plain[0], measure("Total")[0]);
    }

    @Test
    public void lineSpacingMakesLinesFurtherApart() throws Exception {
        int height = text("a\nb").getHeight();
        set(11, 0, 2.0f);
        assertTrue(text("a\nb").getHeight() > height * 5 / 4);
    }

    @Test
    public void textWidthNarrowsTheBlockWhichIsCentredOnThePaper() throws Exception {
        set(4, 1, 0);
        set(14, 200, 0);
        int[] dots = measure("Coffee and a cake to go");
        assertEquals(2, dots[3]);
        // A 200-dot block centred on 384 dots spans 92 to 292, so the wrapped text must stay
        // inside it.
        assertTrue(dots[1] >= 92 && dots[2] < 292);
    }

    @Test
    public void textPrintsLineByLineAndEmptyTextSendsNothing() throws Exception {
        assertEquals(2, measure("a\nb")[3]);
        this.thread.process(command(29));
        // An empty text command queues nothing, so the next print returns only the two bytes of
        // command 1.
        assertArrayEquals(new byte[] {27, 64}, print(command(1)));
    }

    @Test
    public void textBitmapIsSentWithoutPlacement() throws Exception {
        set(14, 200, 0);
        assertEquals(25, printText(30, "Total")[4]);
    }

    @Test
    public void fontTextIsDrawnInTheFirstRegisteredFont() throws Exception {
        for (int type : new int[] {31, 32}) {
            // Clearing the registry first shows that printing fills it with a default-typeface
            // entry.
            FontRegistry.fonts.clear();
            assertArrayEquals(printText(29, "Wii 10"), printText(type, "Wii 10"));
            assertEquals(Typeface.DEFAULT, FontRegistry.fonts.get(0).typeface);
            FontRegistry.fonts.set(0, new font.FontEntry(Typeface.MONOSPACE));
            byte[] monospace = printText(type, "Wii 10");
            PrintCommand typeface = command(6);
            typeface.typeface = Typeface.MONOSPACE;
            this.thread.process(typeface);
            // Command 6 is run again after this check so the next loop starts from the default
            // typeface.
            assertArrayEquals(printText(29, "Wii 10"), monospace);
            this.thread.process(command(6));
        }
    }
}
