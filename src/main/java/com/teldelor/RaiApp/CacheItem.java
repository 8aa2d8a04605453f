package com.teldelor.RaiApp;

/**
 * The cache entry of one url.
 */
public class CacheItem {
    String path = "";
    int progress;
    CacheStatus status = CacheStatus.NONE;
    boolean cached;

    static CacheItem empty() {
        return new CacheItem();
    }
}
