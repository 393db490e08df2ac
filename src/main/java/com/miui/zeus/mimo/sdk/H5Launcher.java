/*
 * Registers the ad's task under id in AdTaskManager and starts LandingPageActivity with that id as
 * an extra. Returns whether the page was started.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.base.BaseMimoDownloadListener;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

// Opens an ad's landing page in the SDK's own page, which keeps the ad and the app's listener.
public final class H5Launcher {
    private static final String TAG = "H5Launcher";
    public static final String EXTRA_ID = "mimo_landing_page_id";

    private H5Launcher() {
    }

    public static boolean launch(Context context, String id, BaseAdInfo adInfo, String trackingId,
                                 BaseMimoDownloadListener listener) {
        // With no landing page URL, nothing is registered and false is returned.
        if (TextUtils.isEmpty(adInfo.getLandingPageUrl())) {
            return false;
        }
        // This must come before startActivity, because LandingPageActivity looks the task up by id
        // in onCreate and finishes if it is missing. If the start fails, the task stays registered
        // until removeTasks runs for its trackingId.
        AdTaskManager.getInstance().addTask(trackingId, id, adInfo, listener);
        try {
            Intent intent = new Intent(context, LandingPageActivity.class);
            intent.putExtra(EXTRA_ID, id);
            // NEW_TASK allows starting from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "launch landing page failed", e);
            return false;
        }
    }
}
