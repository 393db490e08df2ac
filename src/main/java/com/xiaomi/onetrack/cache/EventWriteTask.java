/*
 * Holds an event name and its serialized event and forwards both to EventFileStore.writeAsync when
 * run.
 */
package com.xiaomi.onetrack.cache;

final class EventWriteTask implements Runnable {
    private final String eventName;
    private final String event;

    EventWriteTask(String eventName, String event) {
        this.eventName = eventName;
        this.event = event;
    }

    @Override
    public void run() {
        EventFileStore.writeAsync(eventName, event);
    }
}
