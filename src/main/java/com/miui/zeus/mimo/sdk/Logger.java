/*
 * Thin wrappers over android.util.Log. The d and i forms append each extra argument to the
 * message, separated by spaces, while the e, debug, info and warn forms pass the message through
 * unchanged.
 */
package com.miui.zeus.mimo.sdk;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, join(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, join(msg, args));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * String.valueOf turns a null message into "null", and append(Object) does the same for null
     * arguments; e.g. join("load", 3, "ok") gives "load 3 ok".
     */
    private static String join(String msg, Object... args) {
        StringBuilder builder = new StringBuilder(String.valueOf(msg));
        for (Object arg : args) {
            builder.append(' ').append(arg);
        }
        return builder.toString();
    }
}
