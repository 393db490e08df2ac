package com.xiaomi.onetrack.util;

import java.io.Closeable;

public final class IoUtils {
    private IoUtils() {
    }

    /**
     * Ignores null and swallows close failures, so it can be called from a finally block without
     * masking the first error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // nothing left to do with a stream that will not close
            }
        }
    }
}
