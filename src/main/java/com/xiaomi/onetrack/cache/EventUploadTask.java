/*
 * Reads the stored file events and reports each one's name and value to the host callback. Only
 * after that does it call cleanup, all inside one guard. Missing fields reach the callback as
 * empty strings through optString.
 */
package com.xiaomi.onetrack.cache;

import com.xiaomi.onetrack.api.UploadCallback;
import com.xiaomi.onetrack.util.Logger;

import org.json.JSONObject;

import java.util.List;

/** Hands today's file events to the host, then clears the files. */
final class EventUploadTask implements Runnable {
    private static final String TAG = "EventUploadTask";

    private final UploadCallback callback;

    EventUploadTask(UploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            List<JSONObject> events = EventFileStore.readEvents();
            if (events != null) {
                for (JSONObject event : events) {
                    callback.onEvent(event.optString(EventFileStore.KEY_NAME), event.optString(EventFileStore.KEY_VALUE));
                }
            }
            // Reached only if the read and every callback returned normally; a throw skips
            // cleanup.
            EventFileStore.cleanup(true);
        } catch (Exception e) {
            Logger.error(TAG, "upload of file events failed", e);
        } finally {
            // Cleared on success and failure alike, so one failed pass cannot leave the uploading
            // flag set.
            EventFileStore.setUploading(false);
        }
    }
}
