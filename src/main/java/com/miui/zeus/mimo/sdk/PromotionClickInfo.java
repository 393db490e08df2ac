package com.miui.zeus.mimo.sdk;

/**
 * Marks an ad click that came from the promotion view (InterstitialTemplateBinder passes null otherwise).
 */
public final class PromotionClickInfo {
}
