package com.miui.zeus.mimo.sdk;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

/**
 * Whether an ad plays with the Xiaomi player: "1" as BaseVideoAdView writes it back.
 */
public final class PlayerTypeResolver {
    private static final PlayerTypeResolver INSTANCE = new PlayerTypeResolver();

    private PlayerTypeResolver() {
    }

    public static PlayerTypeResolver getInstance() {
        return INSTANCE;
    }

    public boolean isXiaomiPlayerEnabled(BaseAdInfo ad) {
        // Only the exact string "1" enables it. A null ad or a null or other player type does not.
        return ad != null && "1".equals(ad.getVideoPlayerType());
    }
}
