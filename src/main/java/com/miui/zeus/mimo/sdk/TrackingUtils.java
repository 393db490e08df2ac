/*
 * The file checks accept a path only when it names an existing, non-empty regular file, while
 * fileExists accepts anything that exists. request opens a connection with both timeouts at ten
 * seconds, checks the status, drains the body and always disconnects.
 */
package com.miui.zeus.mimo.sdk;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File checks and the blocking GET the trackers send.
 */
public final class TrackingUtils {
    private static final String TAG = "TrackingUtils";
    private static final int TIMEOUT_MS = 10000;

    private TrackingUtils() {
    }

    public static boolean isValidFile(File file) {
        // A zero-length file fails, so an empty leftover is not treated as valid.
        return file != null && file.exists() && file.isFile() && file.length() > 0;
    }

    public static boolean isValidPath(String path) {
        return !TextUtils.isEmpty(path) && isValidFile(new File(path));
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    // Blocking: callers run it on a pool thread. Failures are only logged.
    public static void request(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Integer division keeps only 2xx codes. For example, 204 / 100 is 2 and passes, while
            // 302 / 100 is 3 and is logged.
            if (code / 100 != 2) {
                Logger.warn(TAG, "request " + url + " answered " + code);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // The body is read to the end and discarded, which finishes the exchange before
                // disconnect.
                while (in.read(buffer) != -1) {
                    // body not needed
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, e.g. the ClassCastException from a non-HTTP URL, so
            // nothing escapes to the calling thread.
            Logger.e(TAG, "request " + url + " failed", e);
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for a non-2xx code.
                connection.disconnect();
            }
        }
    }
}
