/*
 * Maps each URL to a file under mimo_video in the app cache dir, named by the MD5 hex of the URL's
 * UTF-8 bytes. Downloads are written to a sibling .tmp file. check either discards that temp file
 * or promotes it over the entry. Lookups by URL go through VideoCacheManager, whose CacheManager
 * is built on this cache.
 */
package com.miui.zeus.mimo.sdk;

import com.miui.zeus.mimo.sdk.diagnosis.DiagnosisStep;
import com.xiaomi.gamecenter.sdk.utils.MD5;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Video files under the app's cache dir, one per URL. The key is the path relative to the
 * cache dir, so the MSA service's restore lands on the entry.
 */
public final class VideoDiskCache implements DiskCache {
    private static final String DIR = "mimo_video/";
    private static final String TMP = ".tmp";
    private static final VideoDiskCache INSTANCE = new VideoDiskCache();

    private VideoDiskCache() {
    }

    public static VideoDiskCache getInstance() {
        return INSTANCE;
    }

    private File entry(String url) {
        return new File(AppContext.getContext().getCacheDir(), getCacheKey(url));
    }

    @Override
    public String getCacheKey(String url) {
        // The key keeps the directory prefix, so it is relative to the cache dir. A null URL
        // throws here.
        return DIR + MD5.getMD5Hex(url.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getCachedPath(String url) {
        File file = entry(url);
        // A missing or empty file gives null, so a zero-length leftover counts as not cached.
        return TrackingUtils.isValidFile(file) ? file.getAbsolutePath() : null;
    }

    // The downloader writes here; check(url, true) commits it.
    @Override
    public String getFilePath(String url) {
        File tmp = new File(entry(url).getPath() + TMP);
        // Creates mimo_video on first use. The result is ignored, since mkdirs returns false when
        // the directory already exists.
        tmp.getParentFile().mkdirs();
        return tmp.getAbsolutePath();
    }

    @Override
    public CacheResult<Boolean> check(String url, boolean commit) {
        File file = entry(url);
        File tmp = new File(file.getPath() + TMP);
        if (!commit) {
            // With commit false, the partial download is dropped and the result only reports
            // whether a committed entry already exists.
            tmp.delete();
            return CacheResult.success(file.exists());
        }
        if (tmp.exists()) {
            // The old entry is deleted first because File.renameTo can fail when the target
            // exists.
            file.delete();
            if (tmp.renameTo(file)) {
                return CacheResult.success(true);
            }
            return CacheResult.failure(DiagnosisStep.KEY_FAIL_WHEN_DOWNLOAD_COMMIT_FILE_CACHE, "rename failed: " + tmp);
        }
        // With no temp file, an existing entry still counts as committed, so a second commit
        // succeeds.
        if (file.exists()) {
            return CacheResult.success(true);
        }
        return CacheResult.failure(DiagnosisStep.KEY_FAIL_WHEN_DOWNLOAD_COMMIT_FILE_CACHE, "no file for " + url);
    }

    public File getCachedFile(String url) {
        return getCachedFile(url, false);
    }

    public File getCachedFile(String url, boolean useMsa) {
        // Goes through VideoCacheManager rather than the local entry, so useMsa reaches
        // CacheManager's lookup.
        String path = VideoCacheManager.getInstance().getLocalPath(url, useMsa);
        return path != null ? new File(path) : null;
    }
}
