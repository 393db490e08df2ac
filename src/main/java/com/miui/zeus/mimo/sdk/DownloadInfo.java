package com.miui.zeus.mimo.sdk;

/**
 * Which ad slot a cache download is for; shouldEvict drops the MSA copy once done.
 */
public final class DownloadInfo {
    private final String tagId;
    private final String adConfig;
    private final boolean shouldEvict;

    /**
     * Immutable, so one instance travels unchanged from the download request to its callback.
     */
    public DownloadInfo(String tagId, String adConfig, boolean shouldEvict) {
        this.tagId = tagId;
        this.adConfig = adConfig;
        this.shouldEvict = shouldEvict;
    }

    public String getTagId() {
        return tagId;
    }

    public String getAdConfig() {
        return adConfig;
    }

    /**
     * True makes the cache drop the MSA copy once the download is done.
     */
    public boolean shouldEvict() {
        return shouldEvict;
    }
}
