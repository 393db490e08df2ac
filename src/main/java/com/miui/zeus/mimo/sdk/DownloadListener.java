/*
 * Lifecycle callbacks for an APK download and install. DownloadTask posts download events on the
 * UI thread, and AdTaskManager.Task implements this interface to forward them to the app's
 * listener.
 */
package com.miui.zeus.mimo.sdk;

public interface DownloadListener {
    void onDownloadStarted(DownloadTask task);

    void onDownloadProgress(DownloadTask task, int progress);

    void onDownloadPaused(DownloadTask task);

    void onDownloadCancel();

    void onDownloadFailed(DownloadTask task, int errorCode);

    void onDownloadFinished(DownloadTask task, String apkPath);

    void onInstallStart();

    void onInstallSuccess();

    void onInstallFailed(int errorCode);

    // Called by the market receiver for every broadcast about the package.
    default void onPackageNotified(String packageName) {
    }
}
