package logging;

public final class LogFormatter {
    /**
     * Returns before, value and after in a builder that the caller appends more to.
     */
    public static StringBuilder format(int value, String before, String after) {
        return new StringBuilder(before).append(value).append(after);
    }
}
