/*
 * Resolves an ad's template string to one of the interstitial layouts by enum name.
 */
package com.miui.zeus.mimo.sdk.ad.interstitial;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

public enum InterstitialTemplateType {
    TEMPLATE_8_HORIZONTAL,
    TEMPLATE_XENOMORPH;

    /**
     * @return the type named by the ad's template, or null if it names none.
     */
    public static InterstitialTemplateType typeOf(BaseAdInfo adInfo) {
        String template = adInfo == null ? null : adInfo.getTemplate();
        if (template == null) {
            return null;
        }
        // Matching trims whitespace and ignores case, e.g. " template_xenomorph " gives
        // TEMPLATE_XENOMORPH. An unknown or empty name gives null.
        template = template.trim();
        for (InterstitialTemplateType type : values()) {
            if (type.name().equalsIgnoreCase(template)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isXenomorpType(BaseAdInfo adInfo) {
        // A null ad or an unknown template gives false, since null never equals the constant.
        return typeOf(adInfo) == TEMPLATE_XENOMORPH;
    }
}
