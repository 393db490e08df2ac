package com.xiaomi.onetrack.api;

/** Handed in by the host to receive the file-cached events. */
public interface UploadCallback {
    /**
     * Missing fields arrive as empty strings, not null.
     */
    void onEvent(String eventName, String data);
}
