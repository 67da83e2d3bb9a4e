package job;

import util.DataCallback;

/**
 * Bytes on their way to the printer; callback is null when no reply is wanted.
 */
public class PrintJob {
    public boolean raw;
    public boolean immediate;
    public byte[] data;
    public DataCallback callback;
}
