/*
 * Maps a priority or a retry attempt onto fixed delay tables, clamping indexes to the table ends.
 */
package com.xiaomi.onetrack.cloudconfig;

/** How long uploads wait: by priority, and between retries of a failed event. */
public final class DelayPolicy {
    private static final long[] UPLOAD_DELAYS_MS = {5000L, 30000L, 60000L};
    private static final int[] RETRY_DELAYS_MS = {60000, 300000, 1800000};

    /**
     * While true, every priority waits the longest upload delay.
     */
    private static volatile boolean cacheEmpty = false;

    private DelayPolicy() {
    }

    public static void setCacheEmpty(boolean empty) {
        cacheEmpty = empty;
    }

    public static long getDelay(int priority) {
        if (cacheEmpty) {
            return UPLOAD_DELAYS_MS[2];
        }
        // Priority 1 waits 30000 ms; 7 clamps to 2 for 60000 ms, and -3 clamps to 0 for 5000 ms.
        return UPLOAD_DELAYS_MS[Math.max(0, Math.min(priority, 2))];
    }

    public static int getRetryDelay(int attempt) {
        return RETRY_DELAYS_MS[Math.max(0, Math.min(attempt, 2))];
    }
}
