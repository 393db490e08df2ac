package com.xiaomi.onetrack.util;

import android.text.TextUtils;

public final class IdUtil {
    private IdUtil() {
    }

    /** A raw id is hashed before it leaves the device; a SHA-256 hex id already is. */
    public static boolean needsHash(String id) {
        // Null or empty ids need no hash. Exactly 64 hex characters count as already hashed; 63 or
        // 65 do not.
        return !TextUtils.isEmpty(id) && !id.matches("[0-9a-fA-F]{64}");
    }
}
