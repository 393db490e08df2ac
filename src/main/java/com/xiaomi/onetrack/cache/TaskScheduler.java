package com.xiaomi.onetrack.cache;

import com.xiaomi.onetrack.util.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** The event cache's one worker thread. */
public final class TaskScheduler {
    private static final String TAG = "TaskScheduler";
    /**
     * One thread: tasks run one at a time, in the order they fall due, so no two cache tasks
     * overlap.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    private TaskScheduler() {
    }

    public static void post(Runnable task) {
        // A zero delay still queues behind tasks that are already due.
        postDelayed(task, 0);
    }

    public static void postDelayed(Runnable task, long delayMs) {
        EXECUTOR.schedule(guard(task), delayMs, TimeUnit.MILLISECONDS);
    }

    // EventCache.insertEvent throws on database errors: log them instead of losing them in a Future
    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                // Errors too are caught and logged, and later tasks still run.
                Logger.error(TAG, "task failed", t);
            }
        };
    }
}
