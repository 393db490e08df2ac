/*
 * Every overload funnels into the eight-field form, filling the fields it lacks with null; the
 * three-argument one fills only category, action and time. A missing application context stops the
 * call before any URL is built.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.text.TextUtils;

/**
 * Sends tracking events as one GET to {@code <base url>/track?name=value&...}, one pair per
 * non-empty argument, off the caller's thread. No base URL, no request.
 */
public final class AdEventTracker {

    private AdEventTracker() {
    }

    public static void track(String tagId, String adConfig, String category, String action, String url, long time,
                             String reason, String detail) {
        Context context = AppContext.getContext();
        if (context == null) {
            return;
        }
        String base = ClientInfoProvider.getBaseUrl(context);
        if (TextUtils.isEmpty(base)) {
            return;
        }
        StringBuilder query = new StringBuilder();
        // names and values are parallel arrays: a new field needs the same index in both, and the
        // array order fixes the order of pairs in the query.
        String[] names = {"tagId", "adConfig", "category", "action", "url", "time", "reason", "detail"};
        // String.valueOf never yields an empty string, so time is always sent, even when it is 0.
        String[] values = {tagId, adConfig, category, action, url, String.valueOf(time), reason, detail};
        for (int i = 0; i < names.length; i++) {
            if (TextUtils.isEmpty(values[i])) {
                continue;
            }
            // The separator goes only between pairs, so track("c", "a", 5) yields
            // category=c&action=a&time=5 with no leading & before the first pair.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(names[i]).append('=').append(UrlEncoder.encode(values[i]));
        }
        // Built on the caller's thread, so the executor task only performs the request itself.
        final String request = base + "/track?" + query;
        ThreadPools.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                TrackingUtils.request(request);
            }
        });
    }

    public static void track(String tagId, String adConfig, String category, String action, long time,
                             String reason, String detail) {
        track(tagId, adConfig, category, action, null, time, reason, detail);
    }

    public static void track(String tagId, String adConfig, String category, String action, long time,
                             String extra) {
        track(tagId, adConfig, category, action, null, time, extra, null);
    }

    public static void track(String category, String action, long time) {
        track(null, null, category, action, null, time, null, null);
    }
}
