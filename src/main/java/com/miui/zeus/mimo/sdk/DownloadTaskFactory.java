/*
 * Lazily created singleton that builds a DownloadTask and starts it on the shared background
 * executor.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

public class DownloadTaskFactory {
    private static volatile DownloadTaskFactory instance;

    private DownloadTaskFactory() {
    }

    public static DownloadTaskFactory getInstance() {
        if (instance == null) {
            synchronized (DownloadTaskFactory.class) {
                if (instance == null) {
                    instance = new DownloadTaskFactory();
                }
            }
        }
        return instance;
    }

    // Starts the download in the background; the caller keeps the task to check its state.
    public DownloadTask download(Context context, BaseAdInfo adInfo, DownloadListener listener) {
        // The application context keeps the calling Activity from being held while the download
        // runs.
        DownloadTask task = new DownloadTask(context.getApplicationContext(), adInfo, listener);
        // Returns at once; the task's status stays PENDING until the executor runs it.
        ThreadPools.BACKGROUND_EXECUTOR.execute(task);
        return task;
    }
}
