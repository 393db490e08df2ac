/*
 * Immutable code-and-message value, created only through its static factories, that
 * AdEventReporter turns into the reason and detail fields of a tracking request.
 */
package com.miui.zeus.mimo.sdk;

/**
 * Why an ad event failed; code 0 means no code.
 */
public final class AdError {
    private final int code;
    private final String message;

    private AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static AdError create(int code, String message) {
        return new AdError(code, message);
    }

    public static AdError create(String message) {
        return new AdError(0, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
