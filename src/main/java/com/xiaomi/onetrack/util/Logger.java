/*
 * Thin wrapper over Android's Log; debug output is gated by a global switch, while the other
 * levels always log.
 */
package com.xiaomi.onetrack.util;

import android.util.Log;

public final class Logger {
    /**
     * Read on each debug call and false by default, so debug messages are dropped until it is set.
     */
    public static boolean debugEnabled = false;

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable t) {
        // Covers both debug overloads; the two-argument form passes a null throwable here.
        if (debugEnabled) {
            Log.d(tag, msg, t);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
