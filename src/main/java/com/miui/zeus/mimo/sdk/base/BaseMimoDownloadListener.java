package com.miui.zeus.mimo.sdk.base;

// Implemented by the host app to follow an ad's download and install.
public interface BaseMimoDownloadListener {
    void onDownloadStarted();

    void onDownloadProgressUpdated(int progress);

    void onDownloadPaused();

    void onDownloadCancel();

    void onDownloadFailed(int errorCode);

    void onDownloadFinished();

    void onInstallStart();

    void onInstallSuccess();

    /**
     * Install failure is reported apart from download failure, each with its own error code.
     */
    void onInstallFailed(int errorCode);
}
