package com.miui.zeus.mimo.sdk;

import android.content.Context;

public final class AppContext {
    private static volatile Context context;

    private AppContext() {
    }

    /** The host app's start: keeps the application context and begins tracking its activities. */
    public static void setContext(Context ctx) {
        // Keeps the application context, so the static field never holds an activity. ctx must not
        // be null.
        context = ctx.getApplicationContext();
        ActivityTracker.getInstance();
    }

    /**
     * Null until setContext has been called.
     */
    public static Context getContext() {
        return context;
    }
}
