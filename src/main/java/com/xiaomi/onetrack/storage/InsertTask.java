/*
 * Builds an EventItem with the event's type, a timestamp and its data as JSON text, and hands it
 * to EventStore.insertEvent.
 */
package com.xiaomi.onetrack.storage;

import com.xiaomi.onetrack.core.BaseEvent;
import com.xiaomi.onetrack.storage.event.EventItem;

final class InsertTask implements Runnable {
    private final EventStore store;
    private final BaseEvent event;

    InsertTask(EventStore store, BaseEvent event) {
        this.store = store;
        this.event = event;
    }

    @Override
    public void run() {
        EventItem item = new EventItem();
        item.setType(event.getType());
        // The time is taken when the task runs, not from the event's own timestamp.
        item.setTime(System.currentTimeMillis());
        // An event without a data object is stored with null data.
        item.setData(event.getData() == null ? null : event.getData().toString());
        EventStore.insertEvent(store, item);
    }
}
