/*
 * Lazily creates a single main-looper Handler under the class lock and uses it to run work on the
 * main thread.
 */
package com.miui.zeus.mimo.sdk;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private static Handler handler;

    private ThreadUtils() {
    }

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void post(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs at once and synchronously. On any other thread it
        // is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }
}
