package com.miui.zeus.mimo.sdk;

/**
 * Where CacheManager keeps downloaded files.
 */
public interface DiskCache {

    /**
     * Every lookup is by source URL; the cache derives its own key and paths from it.
     */
    String getCachedPath(String url);

    String getCacheKey(String url);

    String getFilePath(String url);

    // commit: move the downloaded temp file into place; else drop it and say if the entry exists
    CacheResult<Boolean> check(String url, boolean commit);
}
