package com.miui.zeus.mimo.sdk;

import android.content.Context;

/**
 * Where the ad SDK's tracking server is: the {@code mimo.server.url} system property,
 * read per call; "" (no requests) when unset. There is no built-in address.
 */
public final class ClientInfoProvider {
    public static final String KEY_SERVER_URL = "mimo.server.url";

    private ClientInfoProvider() {
    }

    /**
     * Read on every call, so changing the property takes effect on the next request. Returns ""
     * when unset.
     */
    public static String getBaseUrl(Context context) {
        return System.getProperty(KEY_SERVER_URL, "");
    }
}
