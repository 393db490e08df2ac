/*
 * Lazily created singleton that opens an ad's deeplink and falls back to launching the ad's app by
 * package name.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.utils.android.AndroidUtils;

public class DeeplinkHandler {
    private static final String TAG = "DeeplinkHandler";
    private static volatile DeeplinkHandler instance;

    private DeeplinkHandler() {
    }

    public static DeeplinkHandler getInstance() {
        if (instance == null) {
            synchronized (DeeplinkHandler.class) {
                if (instance == null) {
                    instance = new DeeplinkHandler();
                }
            }
        }
        return instance;
    }

    // Opens the deeplink; without one, or when no app takes it, launches the package instead.
    public boolean open(Context context, String deeplink, String packageName) {
        // Only strings with a URI scheme are tried as deeplinks; anything else goes straight to
        // the package fallback.
        if (DeeplinkUtils.isDeeplink(deeplink)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
                // NEW_TASK lets this start from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!TextUtils.isEmpty(packageName)) {
                    // Restricting the intent to the package keeps another app that handles the
                    // same link from taking it.
                    intent.setPackage(packageName);
                }
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                // Any exception, such as no activity matching the intent, is logged and then falls
                // through to the package launch.
                Logger.e(TAG, "open deeplink failed", e);
            }
        }
        // False when there is no package name; otherwise the result of AndroidUtils.startApp.
        return !TextUtils.isEmpty(packageName) && AndroidUtils.startApp(context, packageName);
    }
}
