package com.teldelor.RaiApp;

/**
 * A cache of audio files: for each url its local path, progress, status and whether it is cached.
 */
public interface CacheStore {
    CacheStatus getStatus(String filePath);

    void setProgress(String filePath, int progress);

    void setItem(String filePath, int progress, CacheStatus status);

    void setStatus(String filePath, CacheStatus cacheStatus);

    void setFilePath(String filePath, String localPath);

    String createTempPath(String filePath);

    void setCached(String filePath, boolean cached);

    String getCacheDirPath();

    CacheItem getItem(String filePath);

    boolean contains(String filePath);

    boolean isCached(String filePath);

    String getLocalName(String filePath);

    String getPath(String filePath);

    void setListener(CacheListener listener);
}
