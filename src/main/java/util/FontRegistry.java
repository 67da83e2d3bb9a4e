package util;

import java.util.ArrayList;
import java.util.List;

import font.FontEntry;

/**
 * The fonts that text can be printed in; TextRenderer.prepare adds the default one.
 */
public final class FontRegistry {
    public static final List<FontEntry> fonts = new ArrayList<>();
}
