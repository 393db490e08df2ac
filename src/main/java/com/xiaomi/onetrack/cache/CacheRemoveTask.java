/*
 * Hands one event name to EventCacheWriter.deleteFile, on whichever thread runs the task.
 */
package com.xiaomi.onetrack.cache;

final class CacheRemoveTask implements Runnable {
    private final EventCacheWriter writer;
    private final String eventName;

    CacheRemoveTask(EventCacheWriter writer, String eventName) {
        this.writer = writer;
        this.eventName = eventName;
    }

    @Override
    public void run() {
        writer.deleteFile(eventName);
    }
}
