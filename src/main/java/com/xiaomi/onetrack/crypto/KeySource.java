/*
 * Supplies the host package name as a seed and converts bytes to and from Base64.
 */
package com.xiaomi.onetrack.crypto;

import android.util.Base64;

import com.xiaomi.onetrack.core.AppContext;

public final class KeySource {
    private KeySource() {
    }

    /** The cache key is bound to the host app. */
    public static String getSeed() {
        // Needs AppContext.init to have run first.
        return AppContext.getContext().getPackageName();
    }

    public static String encode(byte[] data) {
        // NO_WRAP leaves out line breaks, so the text stays one line however long.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
