package com.xiaomi.onetrack.cache;

import com.xiaomi.onetrack.cloudconfig.DelayPolicy;
import com.xiaomi.onetrack.net.TrackFilter;
import com.xiaomi.onetrack.util.Logger;

/** Sends the cached events of a priority, batch by batch, deleting what the server took. */
public final class UploadTrigger {
    private static final String TAG = "UploadTrigger";
    private static final UploadTrigger INSTANCE = new UploadTrigger();

    private UploadTrigger() {
    }

    public static UploadTrigger getInstance() {
        return INSTANCE;
    }

    public void trigger(int priority, boolean immediate) {
        // An immediate upload skips DelayPolicy; otherwise the wait is 5, 30 or 60 s by priority.
        long delay = immediate ? 0 : DelayPolicy.getDelay(priority);
        Logger.debug(TAG, "upload priority " + priority + " in " + delay + " ms");
        // The upload runs on the scheduler thread, so it never overlaps other cache tasks.
        TaskScheduler.postDelayed(() -> upload(priority), delay);
    }

    private static void upload(int priority) {
        while (true) {
            // Each pass sends one batch and deletes its rows only after the server took it.
            QueryResult result = EventCache.getInstance().queryEvents(priority);
            // No batch, or a failed POST, ends the round with the rows kept for a later trigger.
            if (result == null || !TrackFilter.accept(result.data.toString())) {
                return;
            }
            // stop when nothing could be deleted, or the same rows would be sent again
            if (EventCache.getInstance().deleteByIds(result.ids) == 0 || result.reachEnd) {
                return;
            }
        }
    }
}
