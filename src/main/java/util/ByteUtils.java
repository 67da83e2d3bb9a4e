/*
 * Joins byte arrays, as sendCommand does to put a header before its payload.
 */
package util;

public final class ByteUtils {
    /**
     * Returns a followed by b.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
