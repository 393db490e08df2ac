/*
 * One pruning pass over EventCache's database deletes rows whose time column is below now minus
 * RETENTION_MS.
 */
package com.xiaomi.onetrack.cache;

import com.xiaomi.onetrack.util.Logger;

/** Drops cached events older than the retention window. */
final class ScheduleTask implements Runnable {
    private static final String TAG = "ScheduleTask";
    /**
     * The trailing 1000L puts the last multiplication in long arithmetic, so large windows do not
     * wrap an int.
     */
    private static final long RETENTION_MS = EventCache.RETENTION_DAYS * 24 * 60 * 60 * 1000L;

    private final EventCache cache;

    ScheduleTask(EventCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        try {
            // E.g. a clock of 1000000000000 ms with one day kept gives the cutoff 999913600000,
            // bound as a string.
            String before = Long.toString(System.currentTimeMillis() - RETENTION_MS);
            EventCache.getHelper(cache).getWritableDatabase().delete(EventCache.DatabaseHelper.TABLE_NAME,
                    EventCache.DatabaseHelper.COLUMN_TIME + " < ?", new String[]{before});
        } catch (Exception e) {
            // Failures are only logged, never rethrown to the running thread.
            Logger.error(TAG, "removing old events failed", e);
        }
    }
}
