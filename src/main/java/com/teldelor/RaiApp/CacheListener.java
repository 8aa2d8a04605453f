package com.teldelor.RaiApp;

/**
 * Told of every status change in a CacheStore.
 */
public interface CacheListener {
    void onStatusChanged(String filePath, CacheStatus status);
}
