/*
 * Persists the last end time and a saved account id in the private "onetrack" SharedPreferences
 * file.
 */
package com.xiaomi.onetrack.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.onetrack.core.AppContext;

public final class TimeRecorder {
    private static final String PREFS = "onetrack";
    private static final String KEY_END_TIME = "last_end_time";
    private static final String KEY_ACCOUNT = "account_id";

    private TimeRecorder() {
    }

    /**
     * Looked up from AppContext on every call, so the context must be set before any method here
     * runs.
     */
    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void record(long time) {
        // apply() writes to disk asynchronously; reads in this process see the new value at once.
        prefs().edit().putLong(KEY_END_TIME, time).apply();
    }

    public static String getAccountId() {
        // Gives an empty string when no id has been saved yet.
        return prefs().getString(KEY_ACCOUNT, "");
    }

    public static void saveAccountId(String accountId) {
        prefs().edit().putString(KEY_ACCOUNT, accountId).apply();
    }
}
