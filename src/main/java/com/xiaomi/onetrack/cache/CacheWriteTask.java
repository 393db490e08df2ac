/*
 * Captures a writer, event name, key and value, then passes all four to the static
 * EventCacheWriter.writeTo when the task runs.
 */
package com.xiaomi.onetrack.cache;

final class CacheWriteTask implements Runnable {
    private final EventCacheWriter writer;
    private final String eventName;
    private final String key;
    private final String value;

    CacheWriteTask(EventCacheWriter writer, String eventName, String key, String value) {
        this.writer = writer;
        this.eventName = eventName;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        EventCacheWriter.writeTo(writer, eventName, key, value);
    }
}
