package com.belmeno.mgpa.toolkit.util;

public class CloserUtil {

    /** Closes streams, readers, cursors and provider clients; null is skipped, errors swallowed. */
    public static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignore) {
        }
    }
}
