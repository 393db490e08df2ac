/*
 * Static volatile fields keep the host's context and app id visible to every thread. init must run
 * before getContext or getAppVersion give anything useful.
 */
package com.xiaomi.onetrack.core;

import android.content.Context;

/** The analytics SDK's start: the host hands in its context and app id once. */
public final class AppContext {
    private static volatile Context sContext;
    private static volatile String sAppId;

    private AppContext() {
    }

    public static void init(Context context, String appId) {
        // The application context is kept when there is one, so a passed-in activity is not held
        // for good.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sAppId = appId;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getAppId() {
        return sAppId;
    }

    public static String getAppVersion() {
        try {
            String name = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
            // A missing version name, or any failure including an unset context, yields "" rather
            // than null.
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
