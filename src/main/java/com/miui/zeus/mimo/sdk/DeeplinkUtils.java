package com.miui.zeus.mimo.sdk;

import android.net.Uri;
import android.text.TextUtils;

public final class DeeplinkUtils {

    private DeeplinkUtils() {
    }

    // A deeplink carries a scheme; a bare package name does not.
    public static boolean isDeeplink(String deeplink) {
        return !TextUtils.isEmpty(deeplink) && !TextUtils.isEmpty(Uri.parse(deeplink).getScheme());
    }
}
