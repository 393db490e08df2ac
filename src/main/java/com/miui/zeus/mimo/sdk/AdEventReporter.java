/*
 * Turns an ad lifecycle event into one tracking request: the ad's upId and ad config become tagId
 * and adConfig, AD_EVENT the category, the enum constant's name the action and the current time
 * the timestamp. A null event or ad sends nothing.
 */
package com.miui.zeus.mimo.sdk;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.track.AdEvent;

/**
 * Sends an ad's lifecycle event to the tracking server.
 */
public final class AdEventReporter {
    private static final String CATEGORY = "AD_EVENT";

    private AdEventReporter() {
    }

    public static void report(AdEvent event, BaseAdInfo ad) {
        report(event, ad, null);
    }

    public static void report(AdEvent event, BaseAdInfo ad, AdError error) {
        if (event == null || ad == null) {
            return;
        }
        // The code is sent as text, so even code 0 goes out as reason=0; a null error leaves
        // reason and detail null, and both are dropped from the query.
        AdEventTracker.track(ad.getUpId(), ad.getAdConfig(), CATEGORY, event.name(), System.currentTimeMillis(),
                error != null ? String.valueOf(error.getCode()) : null,
                error != null ? error.getMessage() : null);
    }
}
