/*
 * Runs tasks now or after a delay, one at a time on a single scheduled thread, and logs any
 * failure instead of letting it escape.
 */
package com.xiaomi.onetrack.storage.task;

import com.xiaomi.onetrack.util.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** The event store's one worker thread. */
public final class TaskScheduler {
    private static final String TAG = "StoreTaskScheduler";
    /**
     * With one thread, tasks never overlap, so they need no locking among themselves.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    private TaskScheduler() {
    }

    public static void execute(Runnable task) {
        executeDelayed(task, 0);
    }

    public static void executeDelayed(Runnable task, long delayMs) {
        EXECUTOR.schedule(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                Logger.error(TAG, "task failed", t);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }
}
