/*
 * Downloads ad resources into a disk cache, checks each file once it arrives, and tells registered
 * listeners whether it can be used. requestLoad drops empty or already-pending URLs, then passes
 * the URL and its cache path to the downloader. The downloader reports back through
 * downloadCallback, which the constructor attaches. That callback removes the URL from
 * loadingUrls, verifies the file through checkCache, and routes to onSuccess or onFailure, which
 * log, track the event and notify every listener. getCachedFile reads the disk cache and can ask
 * the proxy service to restore a missing entry, while evictFile deletes through that service on a
 * background thread.
 */
package com.miui.zeus.mimo.sdk;

import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.diagnosis.DiagnosisStep;
import com.miui.zeus.mimo.sdk.server.cache.MsaDiskLruCacheProxyService;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import mimo_1011.text.cipher.StringCipher;

public class CacheManager {

    public static final String TAG = StringCipher.decode(new byte[] {}, "");
    /**
     * Copy-on-write, so the notification loops iterate a snapshot while listeners are added or
     * removed; being a set, registering the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<CacheListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * URLs with a download in flight; addIfAbsent in requestLoad turns a second request for the
     * same URL into a no-op until the callback removes it.
     */
    private final CopyOnWriteArrayList<String> loadingUrls = new CopyOnWriteArrayList<>();
    private DiskCache diskCache;
    private CacheDownloader downloader;
    /**
     * Both paths remove the URL from loadingUrls before reporting, so a failed download or failed
     * verification lets a later requestLoad try again.
     */
    private DownloadCallback downloadCallback = new DownloadCallback() {
        @Override
        public void onDownloadSuccess(String url, DownloadInfo info, long requestTime) {
            if (info.shouldEvict()) {
                evictFile(url);
            }
            if (!loadingUrls.isEmpty()) {
                loadingUrls.remove(url);
            }
            // Verifies the downloaded file with commit set; a failing check is reported as a
            // failure carrying the check's step and message, wrapped as a type-1 StepResult.
            CacheResult cacheInfo = checkCache(url, true);
            if (cacheInfo.isSuccess()) {
                onSuccess(url, info, requestTime);
            } else {
                onFailure(url, info, requestTime,
                        new StepResult(cacheInfo.getStep(), null, new Throwable(cacheInfo.getMessage())));
            }
        }

        @Override
        public void onDownloadFailure(String url, DownloadInfo info, long requestTime, StepResult stepResult) {
            if (!loadingUrls.isEmpty()) {
                loadingUrls.remove(url);
            }
            hasCache(url, false);
            onFailure(url, info, requestTime, stepResult);
        }
    };

    /**
     * Either argument may be null; the callback is attached only when a downloader is given.
     */
    public CacheManager(DiskCache diskCache, CacheDownloader downloader) {
        this.diskCache = diskCache;
        this.downloader = downloader;
        if (downloader != null) {
            downloader.setCallback(downloadCallback);
        }
    }

    public synchronized void addListener(CacheListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Returns the cached path, or null when the key is empty, there is no disk cache, or nothing
     * is found. With checkMsa on a miss, the proxy service is asked to restore the entry under
     * diskCache.getCacheKey(key); a result of 0 counts as restored and triggers a committing
     * hasCache. Any other result or a thrown error is only logged.
     */
    public String getCachedFile(String key, boolean checkMsa) {
        String file = null;
        if (!TextUtils.isEmpty(key) && diskCache != null) {
            file = diskCache.getCachedPath(key);
            if (file != null) {
                Logger.debug(TAG, StringCipher.decode(new byte[] {}, ""));
                return file;
            }

            // Not cached locally: ask the proxy service to restore it, then look again.
            if (checkMsa) {
                try {
                    int restoreResult = new MsaDiskLruCacheProxyService(AppContext.getContext()).restore(diskCache.getCacheKey(key));
                    if (restoreResult != 0) {
                        Logger.debug(TAG, StringCipher.decode(new byte[] {}, "") + restoreResult);
                    } else {
                        Logger.debug(TAG, StringCipher.decode(new byte[] {}, ""));
                        getFilePath(key);
                        hasCache(key, true);
                    }
                } catch (Throwable th) {
                    Logger.debug(TAG, StringCipher.decode(new byte[] {}, "") + th.getMessage());
                }
                // Looks the path up again whatever the restore outcome, so a failed restore still
                // returns null rather than throwing.
                file = diskCache.getCachedPath(key);
            }
        }
        return file;
    }

    public String getFilePath(String key) {
        if (diskCache != null) {
            return diskCache.getFilePath(key);
        }
        return null;
    }

    /**
     * A failed check reads as false, so callers cannot tell a missing entry from a check that
     * could not run.
     */
    public boolean hasCache(String key, boolean commit) {
        CacheResult<Boolean> ret = checkCache(key, commit);
        if (!ret.isSuccess()) {
            return false;
        }
        return ret.getValue().booleanValue();
    }

    public synchronized void removeListener(CacheListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * The download target is diskCache.getFilePath(url), so the URL itself serves as the cache
     * key.
     */
    public void requestLoad(String url, DownloadInfo info) {
        if (TextUtils.isEmpty(url) || !loadingUrls.addIfAbsent(url)) {
            return;
        }
        Logger.info(TAG, StringCipher.decode(new byte[] {}, "") + url +
                StringCipher.decode(new byte[] {}, "") + info.getTagId());
        if (downloader != null) {
            downloader.download(url, diskCache.getFilePath(url), info);
        }
    }

    /**
     * Only queues the delete and returns at once; a non-zero result or an exception is logged and
     * never reaches the caller. In onDownloadSuccess this means the following checkCache is not
     * ordered against the delete.
     */
    public void evictFile(String key) {
        ThreadPools.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int ret = new MsaDiskLruCacheProxyService(AppContext.getContext()).delete(diskCache.getCacheKey(key));
                    if (ret != 0) {
                        Logger.debug(StringCipher.decode(new byte[] {}, ""),
                                StringCipher.decode(new byte[] {}, "") + ret);
                    } else {
                        Logger.debug(StringCipher.decode(new byte[] {}, ""),
                                StringCipher.decode(new byte[] {}, ""));
                    }
                } catch (Throwable th) {
                    Logger.debug(StringCipher.decode(new byte[] {}, ""),
                            StringCipher.decode(new byte[] {}, "") + th.getMessage());
                }
            }
        });
    }

    /**
     * Without a disk cache every check fails with the commit-file-cache step, so hasCache returns
     * false and a finished download is reported as a failure.
     */
    private CacheResult<Boolean> checkCache(String url, boolean commit) {
        if (diskCache == null) {
            return CacheResult.failure(DiagnosisStep.KEY_FAIL_WHEN_DOWNLOAD_COMMIT_FILE_CACHE,
                    StringCipher.decode(new byte[] {}, ""));
        }
        return diskCache.check(url, commit);
    }

    /**
     * Cost is wall-clock milliseconds since the request, e.g. requested at 1000 and finished at
     * 1350 gives 350. Synchronized with onFailure and the listener methods, so notifications never
     * interleave with each other or with listener changes.
     */
    private synchronized void onSuccess(String url, DownloadInfo info, long requestTime) {
        long costTime = System.currentTimeMillis() - requestTime;
        Logger.info(TAG, StringCipher.decode(new byte[] {}, "") + url +
                StringCipher.decode(new byte[] {}, "") + info.getTagId() +
                StringCipher.decode(new byte[] {}, "") + costTime +
                StringCipher.decode(new byte[] {}, ""));
        AdEventTracker.track(info.getTagId(), info.getAdConfig(), StringCipher.decode(new byte[] {}, ""),
                StringCipher.decode(new byte[] {}, ""), requestTime, StringCipher.decode(new byte[] {}, ""),
                StringCipher.decode(new byte[] {}, ""));

        for (CacheListener listener : listeners) {
            if (listener != null) {
                listener.onSuccess(url);
            }
        }
    }

    private synchronized void onFailure(String url, DownloadInfo info, long requestTime,
                                        StepResult stepResult) {
        Logger.e(TAG, StringCipher.decode(new byte[] {}, "") + url +
                StringCipher.decode(new byte[] {}, "") + info.getTagId() +
                StringCipher.decode(new byte[] {}, "") + stepResult.buildMessage());
        // What gets recorded depends on the result type: 0 records the step only, 1 adds the
        // throwable's message, 2 adds the detail code and info. Any other type records nothing,
        // but the event is still tracked and listeners are still notified.
        if (stepResult.getResultType() == 0) {
            ErrorRecorder.record(info.getTagId(), ErrorEntry.of(stepResult.getStep()));
        } else if (stepResult.getResultType() == 1) {
            ErrorRecorder.record(info.getTagId(), ErrorEntry.of(stepResult.getStep(), stepResult.getErrorMessage()));
        } else {
            if (stepResult.getResultType() == 2) {
                ErrorRecorder.record(info.getTagId(), ErrorEntry.of(stepResult.getStep(), stepResult.getDetailCode(),
                        stepResult.getDetailInfo()));
            }
        }

        AdEventTracker.track(info.getTagId(), info.getAdConfig(), StringCipher.decode(new byte[] {}, ""),
                stepResult.getStep().name(), url, requestTime, StepResultUtils.getReason(stepResult),
                StepResultUtils.getReasonDetail(stepResult));

        for (CacheListener listener : listeners) {
            if (listener != null) {
                listener.onFailure(url);
            }
        }
    }

    /**
     * Called on whichever thread runs the download callback, while this manager's monitor is held.
     */
    public interface CacheListener {

        void onSuccess(String url);

        void onFailure(String url);
    }

}
