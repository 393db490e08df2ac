package com.miui.zeus.mimo.sdk;

/**
 * Owns the video CacheManager. Nothing in the SDK requests a video download, so it has no downloader.
 */
public final class VideoCacheManager {
    private static final VideoCacheManager INSTANCE = new VideoCacheManager();

    /**
     * Backed by the single VideoDiskCache instance, so both singletons see the same files.
     */
    private final CacheManager cacheManager = new CacheManager(VideoDiskCache.getInstance(), null);

    private VideoCacheManager() {
    }

    public static VideoCacheManager getInstance() {
        return INSTANCE;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public String getLocalPath(String url, boolean checkMsa) {
        return cacheManager.getCachedFile(url, checkMsa);
    }
}
