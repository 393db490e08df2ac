/*
 * Decides whether an interstitial ad carries a promotion, meaning it has non-empty promotion text,
 * and declares the callback for taps on the promotion view.
 */
package com.miui.zeus.mimo.sdk.ad.interstitial;

import android.text.TextUtils;
import android.view.View;

import com.miui.zeus.mimo.sdk.PromotionClickInfo;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

public final class InterstitialPromotionController {
    private InterstitialPromotionController() {
    }

    public static boolean hasPromotion(BaseAdInfo adInfo) {
        // A null ad and null or empty text both give false.
        return adInfo != null && !TextUtils.isEmpty(adInfo.getPromotionText());
    }

    public interface OnPromotionViewClickListener {
        void onPromotionViewClick(View view, PromotionClickInfo promotion);
    }
}
