/*
 * Holds the constant "events" as a shared key; the class cannot be instantiated.
 */
package com.xiaomi.onetrack.storage.event;

public final class EventKeys {
    public static final String EVENTS = "events";

    private EventKeys() {
    }
}
