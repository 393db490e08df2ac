/*
 * Told by a CacheDownloader whether a URL's download succeeded, with its request time and failure
 * result.
 */
package com.miui.zeus.mimo.sdk;

public interface DownloadCallback {

    void onDownloadSuccess(String url, DownloadInfo info, long requestTime);

    void onDownloadFailure(String url, DownloadInfo info, long requestTime, StepResult result);
}
