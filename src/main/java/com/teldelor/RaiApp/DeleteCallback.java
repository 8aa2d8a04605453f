/*
 * Takes the FileDeleteTask result on the main thread. On success it marks the url uncached with
 * status READY and broadcasts the deletion with both url and path; on failure it leaves the cache
 * untouched and broadcasts an error naming the path.
 */
package com.teldelor.RaiApp;

/**
 * Updates the cache of AudioCacheService when the FileDeleteTask of an item has ended.
 */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String fromUrl;
    private final String toPath;

    public DeleteCallback(AudioCacheService service, String fromUrl, String toPath) {
        this.service = service;
        this.fromUrl = fromUrl;
        this.toPath = toPath;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            service.setCached(fromUrl, false);
            service.setStatus(fromUrl, CacheStatus.READY);
            service.broadcastDeleted(fromUrl, toPath);
        } else {
            service.broadcastErrorMessage(fromUrl, "Unable to delete " + toPath);
        }
    }
}
