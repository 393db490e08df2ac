/*
 * Defers EventCache.saveEvent for one cache and one event until a thread runs the task.
 */
package com.xiaomi.onetrack.cache;

import com.xiaomi.onetrack.core.BaseEvent;

final class SaveTask implements Runnable {
    private final EventCache cache;
    private final BaseEvent event;

    SaveTask(EventCache cache, BaseEvent event) {
        this.cache = cache;
        this.event = event;
    }

    @Override
    public void run() {
        EventCache.saveEvent(cache, event);
    }
}
