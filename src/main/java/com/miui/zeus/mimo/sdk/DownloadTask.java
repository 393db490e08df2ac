/*
 * Downloads an ad's APK on a background thread and reports each stage on the UI thread.
 * DownloadTaskFactory creates the task and submits run to an executor. The listener receives
 * started, progress, and then finished or failed. In LandingPageActivity the listener is an
 * AdTaskManager.Task, which calls install on finish. The volatile status, downloading and filePath
 * fields let other threads read the state while run is going.
 */
package com.miui.zeus.mimo.sdk;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.utils.android.AndroidUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads an ad's APK (its action URL) into the download dir as <packageName>.apk.
public class DownloadTask implements Runnable {
    private static final String TAG = "DownloadTask";

    /**
     * status uses DownloadManager's STATUS_ constants only as labels, moving from PENDING to
     * RUNNING and then to SUCCESSFUL or FAILED.
     */
    public volatile boolean downloading;
    public volatile int status = DownloadManager.STATUS_PENDING;
    public volatile String filePath;

    private final Context context;
    private final BaseAdInfo adInfo;
    private final DownloadListener listener;

    public DownloadTask(Context context, BaseAdInfo adInfo, DownloadListener listener) {
        this.context = context;
        this.adInfo = adInfo;
        this.listener = listener;
        // The path is fixed at construction from the package name, so two tasks for the same
        // package write the same file.
        filePath = new File(dir(context), adInfo.getPackageName() + ".apk").getAbsolutePath();
    }

    public static File dir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files dir is used instead.
        return dir != null ? dir : context.getFilesDir();
    }

    @Override
    public void run() {
        status = DownloadManager.STATUS_RUNNING;
        downloading = true;
        ThreadUtils.runOnUiThread(() -> listener.onDownloadStarted(this));
        // Stays -1 when the URL is empty or an IOException occurs. Otherwise it holds the HTTP
        // status passed to onDownloadFailed, for example 404.
        int code = -1;
        HttpURLConnection conn = null;
        File file = new File(filePath);
        try {
            String url = adInfo.getActionUrl();
            if (!TextUtils.isEmpty(url)) {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    save(conn, file);
                    status = DownloadManager.STATUS_SUCCESSFUL;
                    downloading = false;
                    ThreadUtils.runOnUiThread(() -> listener.onDownloadFinished(this, filePath));
                    // Returning skips the failure path below; the finally block still disconnects.
                    return;
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "download failed", e);
            code = -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Removes any partial file left by an exception or a non-200 response.
        file.delete();
        status = DownloadManager.STATUS_FAILED;
        downloading = false;
        final int error = code;
        ThreadUtils.runOnUiThread(() -> listener.onDownloadFailed(this, error));
    }

    private void save(HttpURLConnection conn, File file) throws IOException {
        // -1 when the server gives no length, and then no progress is reported.
        long total = conn.getContentLengthLong();
        long done = 0;
        int lastPercent = -1;
        file.getParentFile().mkdirs();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                // Progress is reported only when the whole percent changes. With a total of 20000,
                // a first 8192-byte read gives 819200 / 20000 = 40, and a later read that still
                // gives 40 is skipped.
                final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (total > 0 && percent != lastPercent) {
                    lastPercent = percent;
                    // percent is a fresh final per iteration, so each posted lambda keeps its own
                    // value.
                    ThreadUtils.runOnUiThread(() -> listener.onDownloadProgress(this, percent));
                }
            }
        }
    }

    /**
     * Runs on the caller's thread. AdTaskManager.Task calls it from onDownloadFinished, which run
     * posts to the UI thread.
     */
    public void install() {
        listener.onInstallStart();
        AndroidUtils.installApk(context, filePath);
    }
}
