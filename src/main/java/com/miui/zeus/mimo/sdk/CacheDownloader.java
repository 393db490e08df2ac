package com.miui.zeus.mimo.sdk;

/**
 * Fetches a URL into a path for CacheManager.requestLoad and reports through the callback.
 */
public interface CacheDownloader {

    /**
     * The results of download calls go to the callback set here.
     */
    void setCallback(DownloadCallback callback);

    void download(String url, String path, DownloadInfo info);
}
