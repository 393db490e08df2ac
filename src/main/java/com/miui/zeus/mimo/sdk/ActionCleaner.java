/*
 * Scans the download directory on the background executor and deletes each .apk whose file name,
 * minus the suffix, is an installed package. clear returns at once, and does nothing while
 * AppContext has no context.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;

import com.miui.zeus.mimo.sdk.utils.android.AndroidUtils;

import java.io.File;

// Deletes downloaded APKs whose app is already installed.
public final class ActionCleaner {
    private static final String SUFFIX = ".apk";

    private ActionCleaner() {
    }

    public static void clear() {
        final Context context = AppContext.getContext();
        if (context == null) {
            return;
        }
        ThreadPools.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // listFiles returns null when the directory is missing or unreadable, ending the
                // task without deleting anything.
                File[] files = DownloadTask.dir(context).listFiles();
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    String name = file.getName();
                    // For com.demo.app.apk the package checked is com.demo.app; files without the
                    // suffix are left untouched.
                    if (name.endsWith(SUFFIX) && AndroidUtils.isAppInstalled(context,
                            name.substring(0, name.length() - SUFFIX.length()))) {
                        file.delete();
                    }
                }
            }
        });
    }
}
