/*
 * Returns a new random UUID string on each call, for use as an id.
 */
package com.miui.zeus.mimo.sdk;

import java.util.UUID;

public final class IdGenerator {

    private IdGenerator() {
    }

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
