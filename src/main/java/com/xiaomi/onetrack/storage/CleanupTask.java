/*
 * One pruning pass over EventStore's database deletes rows whose time column is below now minus
 * KEEP_MS.
 */
package com.xiaomi.onetrack.storage;

import com.xiaomi.onetrack.util.Logger;

/** Drops stored events older than the keep window. */
final class CleanupTask implements Runnable {
    private static final String TAG = "CleanupTask";
    /**
     * The trailing 1000L ends the product in long arithmetic; e.g. 7 days would be 604800000 ms.
     */
    private static final long KEEP_MS = EventStore.KEEP_DAYS * 24 * 60 * 60 * 1000L;

    private final EventStore store;

    CleanupTask(EventStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        try {
            // E.g. a clock of 1000000000000 ms with one day kept gives the cutoff 999913600000,
            // bound as a string.
            String before = Long.toString(System.currentTimeMillis() - KEEP_MS);
            EventStore.getHelper(store).getWritableDatabase().delete(EventStore.DatabaseHelper.TABLE_NAME,
                    EventStore.DatabaseHelper.COLUMN_TIME + " < ?", new String[]{before});
        } catch (Exception e) {
            // Failures are only logged, never rethrown.
            Logger.error(TAG, "removing old events failed", e);
        }
    }
}
