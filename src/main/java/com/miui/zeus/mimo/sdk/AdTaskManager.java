/*
 * Process-wide registry of Task objects, keyed by landing-page id, each pairing an ad with the
 * app's download listener. H5Launcher registers a Task before opening LandingPageActivity. The
 * activity fetches it by id and passes it as the DownloadListener of the download it starts, so
 * DownloadTask events reach the app through the Task. removeTasks drops every Task for a tracking
 * id and clears its listener. A download already running keeps its Task reference but then
 * forwards nothing.
 */
package com.miui.zeus.mimo.sdk;

import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.base.BaseMimoDownloadListener;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Holds the landing pages opened by H5Launcher, so their downloads reach the app's listener.
public class AdTaskManager {
    private static volatile AdTaskManager instance;

    /**
     * Concurrent map, so the activity's lookups and removals from other threads need no lock. A
     * second addTask with the same id replaces the earlier Task.
     */
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    private AdTaskManager() {
    }

    /**
     * Double-checked singleton; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static AdTaskManager getInstance() {
        if (instance == null) {
            synchronized (AdTaskManager.class) {
                if (instance == null) {
                    instance = new AdTaskManager();
                }
            }
        }
        return instance;
    }

    public void addTask(String trackingId, String id, BaseAdInfo adInfo, BaseMimoDownloadListener listener) {
        tasks.put(id, new Task(trackingId, adInfo, listener));
    }

    public Task getTask(String id) {
        // ConcurrentHashMap rejects null keys, so a missing id extra is answered with null here
        // instead of an exception.
        return id == null ? null : tasks.get(id);
    }

    // The handler that opened the pages was released: stop reporting to its listener.
    public void removeTasks(String trackingId) {
        // The values iterator of a ConcurrentHashMap supports remove and does not fail on
        // concurrent changes.
        Iterator<Task> it = tasks.values().iterator();
        while (it.hasNext()) {
            Task task = it.next();
            if (TextUtils.equals(task.trackingId, trackingId)) {
                // Clearing the listener matters more than the removal, because a running
                // DownloadTask still holds this Task and would keep reporting through it. A null
                // trackingId matches tasks added with a null trackingId.
                task.listener = null;
                it.remove();
            }
        }
    }

    public static class Task implements DownloadListener {
        public final BaseAdInfo adInfo;
        public final String trackingId;
        public volatile BaseMimoDownloadListener listener;

        Task(String trackingId, BaseAdInfo adInfo, BaseMimoDownloadListener listener) {
            this.trackingId = trackingId;
            this.adInfo = adInfo;
            this.listener = listener;
        }

        @Override
        public void onDownloadStarted(DownloadTask task) {
            // The volatile listener is read once, so a removeTasks between the check and the call
            // cannot cause a NullPointerException. Every callback below follows the same pattern.
            BaseMimoDownloadListener l = listener;
            if (l != null) {
                l.onDownloadStarted();
            }
        }

        @Override
        public void onDownloadProgress(DownloadTask task, int progress) {
            BaseMimoDownloadListener l = listener;
            if (l != null) {
                l.onDownloadProgressUpdated(progress);
            }
        }

        @Override
        public void onDownloadPaused(DownloadTask task) {
            BaseMimoDownloadListener l = listener;
            if (l != null) {
                l.onDownloadPaused();
            }
        }

        @Override
        public void onDownloadCancel() {
            BaseMimoDownloadListener l = listener;
            if (l != null) {
                l.onDownloadCancel();
            }
        }

        @Override
        public void onDownloadFailed(DownloadTask task, int errorCode) {
            BaseMimoDownloadListener l = listener;
            if (l != null) {
                l.onDownloadFailed(errorCode);
            }
        }

        @Override
        public void onDownloadFinished(DownloadTask task, String apkPath) {
            BaseMimoDownloadListener l = listener;
            if (l != null) {
                l.onDownloadFinished();
            }
            // Installation starts even when the listener has been cleared.
            task.install();
        }

        @Override
        public void onInstallStart() {
            BaseMimoDownloadListener l = listener;
            if (l != null) {
                l.onInstallStart();
            }
        }

        @Override
        public void onInstallSuccess() {
            BaseMimoDownloadListener l = listener;
            if (l != null) {
                l.onInstallSuccess();
            }
        }

        @Override
        public void onInstallFailed(int errorCode) {
            BaseMimoDownloadListener l = listener;
            if (l != null) {
                l.onInstallFailed(errorCode);
            }
        }
    }
}
