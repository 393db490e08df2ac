package com.miui.zeus.mimo.sdk;

import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.diagnosis.DiagnosisStep;
import com.miui.zeus.mimo.sdk.server.cache.MsaDiskLruCacheProxyService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import mimo_1011.text.cipher.StringCipher;

public class CacheManager {

    public static final String TAG = StringCipher.decode(new byte[] {}, "");
    private final CopyOnWriteArraySet<CacheListener> listeners = new CopyOnWriteArraySet<>();
    private final List<String> loadedKeys = new CopyOnWriteArrayList<>();
    private DiskCache diskCache;
    private CacheDownloader reporter;
    private DownloadCallback downloadCallback = new DownloadCallback() {
        @Override
        public void onDownloadSuccess(String url, DownloadInfo info, long requestTime) {
            if (info.shouldEvict()) {
                evictFile(url);
            }
            if (!loadedKeys.isEmpty()) {
                loadedKeys.remove(url);
            }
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
            if (!loadedKeys.isEmpty()) {
                loadedKeys.remove(url);
            }
            hasCache(url, false);
            onFailure(url, info, requestTime, stepResult);
        }
    };

    public CacheManager(DiskCache cacheReportDelegate, CacheDownloader reporter) {
        this.diskCache = cacheReportDelegate;
        this.reporter = reporter;
        if (reporter != null) {
            reporter.setCallback(downloadCallback);
        }
    }

    public synchronized void addListener(CacheListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public String getCachedFile(String key, boolean checkUrl) {
        String file = null;
        if (!TextUtils.isEmpty(key) && diskCache != null) {
            file = diskCache.getCachedPath(key);
            if (file != null) {
                Logger.debug(TAG, StringCipher.decode(new byte[] {}, ""));
                return file;
            }

            // Not cached locally: ask the proxy service to restore it, then look again.
            if (checkUrl) {
                try {
                    int islog = new MsaDiskLruCacheProxyService(AppContext.getContext()).restore(diskCache.getCacheKey(key));
                    if (islog != 0) {
                        Logger.debug(TAG, StringCipher.decode(new byte[] {}, "") + islog);
                    } else {
                        Logger.debug(TAG, StringCipher.decode(new byte[] {}, ""));
                        getFilePath(key);
                        hasCache(key, true);
                    }
                } catch (Throwable th) {
                    String detail = StringCipher.decode(new byte[] {}, "") + th.getMessage();
                    Logger.debug(TAG, detail);
                }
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

    public boolean hasCache(String key, boolean checkUrl) {
        CacheResult<Boolean> ret = checkCache(key, checkUrl);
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

    public void requestLoad(String url, DownloadInfo info) {
        if (TextUtils.isEmpty(url) || loadedKeys.contains(url)) {
            return;
        }
        String log = StringCipher.decode(new byte[] {}, "") + url +
                StringCipher.decode(new byte[] {}, "") + info.getTagId();
        Logger.info(TAG, log);
        loadedKeys.add(url);
        if (reporter != null) {
            reporter.download(url, diskCache.getFilePath(url), info);
        }
    }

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

    private CacheResult<Boolean> checkCache(String url, boolean checkUrl) {
        if (diskCache == null) {
            return CacheResult.failure(DiagnosisStep.KEY_FAIL_WHEN_DOWNLOAD_COMMIT_FILE_CACHE,
                    StringCipher.decode(new byte[] {}, ""));
        }
        return diskCache.check(url, checkUrl);
    }

    private synchronized void onSuccess(String url, DownloadInfo info, long requestTime) {
        long costTime = System.currentTimeMillis() - requestTime;
        String log = StringCipher.decode(new byte[] {}, "") + url +
                StringCipher.decode(new byte[] {}, "") + info.getTagId() +
                StringCipher.decode(new byte[] {}, "") + costTime +
                StringCipher.decode(new byte[] {}, "");
        Logger.info(TAG, log);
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
        String log = StringCipher.decode(new byte[] {}, "") + url +
                StringCipher.decode(new byte[] {}, "") + info.getTagId() +
                StringCipher.decode(new byte[] {}, "") + stepResult.buildMessage();

        Logger.e(TAG, log);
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

    public interface CacheListener {

        void onSuccess(String arg);

        void onFailure(String arg);
    }

}
