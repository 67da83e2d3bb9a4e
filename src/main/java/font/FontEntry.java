/*
 * Holds one typeface that text can be printed in.
 */
package font;

import android.graphics.Typeface;

public class FontEntry {
    public final Typeface typeface;

    public FontEntry(Typeface typeface) {
        this.typeface = typeface;
    }
}
