package com.teldelor.RaiApp;

/**
 * The status of one url in the audio cache.
 */
public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR
}
