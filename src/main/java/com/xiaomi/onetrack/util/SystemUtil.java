/*
 * Queries device and app state through the AppContext context: the first account of one type, the
 * background-data and background-work restrictions, the build version strings and the locale's
 * country. Each restriction check logs a debug line under the caller's tag only when it returns
 * true.
 */
package com.xiaomi.onetrack.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.xiaomi.onetrack.core.AppContext;

import java.util.Locale;

public final class SystemUtil {
    private static final String ACCOUNT_TYPE = "com.xiaomi";

    private SystemUtil() {
    }

    public static String getAccountId() {
        try {
            Account[] accounts = AccountManager.get(AppContext.getContext()).getAccountsByType(ACCOUNT_TYPE);
            // Only the first account is used; having none gives an empty string, the same as the
            // failure path.
            return accounts.length > 0 ? accounts[0].name : "";
        } catch (Exception e) {
            // no permission to read accounts: act as signed out
            return "";
        }
    }

    /** Data Saver is on for this app: no background traffic. */
    public static boolean isRestricted(String tag) {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as not restricted, and only the ENABLED status
        // counts, so the whitelisted and disabled statuses both give false.
        boolean restricted = cm != null
                && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        if (restricted) {
            Logger.debug(tag, "background data restricted");
        }
        return restricted;
    }

    /** The user restricted the app's background work. */
    public static boolean isDisabled(String tag) {
        ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager counts as not disabled.
        boolean disabled = am != null && am.isBackgroundRestricted();
        if (disabled) {
            Logger.debug(tag, "background restricted");
        }
        return disabled;
    }

    public static String getVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getRegion() {
        // The country of the default locale, which may be empty.
        return Locale.getDefault().getCountry();
    }

    public static boolean isInternational() {
        // Anything but exactly "CN" counts as international: "US" and an empty country both give
        // true.
        return !"CN".equals(getRegion());
    }
}
