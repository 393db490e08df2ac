/*
 * Asks the given ConfigManager to refresh one event name's config through refreshIfDue.
 */
package com.xiaomi.onetrack.cloudconfig;

final class FetchTask implements Runnable {
    private final ConfigManager manager;
    private final String eventName;

    FetchTask(ConfigManager manager, String eventName) {
        this.manager = manager;
        this.eventName = eventName;
    }

    @Override
    public void run() {
        manager.refreshIfDue(eventName);
    }
}
