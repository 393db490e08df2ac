package com.xiaomi.onetrack.storage.upload;

import com.xiaomi.onetrack.storage.event.EventItem;

import java.util.ArrayList;

/** One read of due events; isLastBatch when the table has no more rows. */
public class EventBatch {
    /**
     * All fields are final, but the list is stored as passed in, not copied, so the caller can
     * still change it.
     */
    public final int count;
    public final ArrayList<EventItem> events;
    public final boolean isLastBatch;

    public EventBatch(int count, ArrayList<EventItem> events, boolean isLastBatch) {
        this.count = count;
        this.events = events;
        this.isLastBatch = isLastBatch;
    }
}
