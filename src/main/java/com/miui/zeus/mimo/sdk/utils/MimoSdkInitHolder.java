/*
 * Reads two facts about the host app through the context held by AppContext: whether the app is
 * debuggable, and its version name.
 */
package com.miui.zeus.mimo.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.miui.zeus.mimo.sdk.AppContext;

public final class MimoSdkInitHolder {
    private MimoSdkInitHolder() {
    }

    /** Debug follows the host app's debuggable flag. */
    public static boolean isDebugOn() {
        Context context = AppContext.getContext();
        // With no context, debug is off.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getVersionName() {
        Context context = AppContext.getContext();
        if (context == null) {
            // Returns null both when there is no context and when the package lookup fails.
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
