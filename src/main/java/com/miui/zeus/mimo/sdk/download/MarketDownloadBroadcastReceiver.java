/*
 * Filters broadcasts by the packageName extra and turns the errorCode extra into calls on a
 * DownloadListener. The status and progress extras are read only for progress codes. The listener
 * field is volatile and copied once per broadcast, so a release from another thread stops later
 * deliveries without a null dereference in the middle of a call.
 */
package com.miui.zeus.mimo.sdk.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.DownloadListener;

// Follows the market app's download/install broadcasts for one package.
public class MarketDownloadBroadcastReceiver extends BroadcastReceiver {
    private static final int CODE_STARTED = 2;
    private static final int CODE_INSTALL_START = 3;
    private static final int CODE_INSTALL_SUCCESS = 4;
    private static final int CODE_PROGRESS = 5;
    private static final int STATUS_PAUSED = -3;

    private final String packageName;
    private volatile DownloadListener listener;

    public MarketDownloadBroadcastReceiver(String packageName) {
        this.packageName = packageName;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void release() {
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadListener l = listener;
        // Broadcasts for other packages, a null intent and a released receiver are all ignored
        // before anything is reported.
        if (l == null || intent == null || !TextUtils.equals(packageName, intent.getStringExtra("packageName"))) {
            return;
        }
        // Every matching broadcast notifies the package first, even one whose code matches no
        // branch below.
        l.onPackageNotified(packageName);
        // A missing errorCode reads as 0, which no branch handles.
        int code = intent.getIntExtra("errorCode", 0);
        if (code == CODE_PROGRESS) {
            // Pause and progress share CODE_PROGRESS and are told apart by the status extra. The
            // download argument is null because the broadcast names only the package.
            if (intent.getIntExtra("status", 0) == STATUS_PAUSED) {
                l.onDownloadPaused(null);
            } else {
                l.onDownloadProgress(null, intent.getIntExtra("progress", 0));
            }
        } else if (code == CODE_STARTED) {
            l.onDownloadStarted(null);
        } else if (code == CODE_INSTALL_START) {
            l.onInstallStart();
        } else if (code == CODE_INSTALL_SUCCESS) {
            l.onInstallSuccess();
        } else if (code <= -2 && code >= -6) {
            l.onInstallFailed(code);
        }
    }
}
