/*
 * Lazily builds one shared reader over the private "gamecenter_sdk" preferences, where getString
 * gives null for a missing key. The first getInstance needs the ad SDK's AppContext to hold a
 * context.
 */
package com.xiaomi.gamecenter.sdk.basetool;

import android.content.Context;
import android.content.SharedPreferences;

import com.miui.zeus.mimo.sdk.AppContext;

public class SdkPreferences {
    private static volatile SdkPreferences instance;

    private final SharedPreferences preferences;

    private SdkPreferences() {
        preferences = AppContext.getContext().getSharedPreferences("gamecenter_sdk", Context.MODE_PRIVATE);
    }

    public static SdkPreferences getInstance() {
        if (instance == null) {
            synchronized (SdkPreferences.class) {
                // The second check under the lock stops two racing first callers from each
                // building one; volatile publishes it whole.
                if (instance == null) {
                    instance = new SdkPreferences();
                }
            }
        }
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }
}
