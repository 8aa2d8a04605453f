package com.teldelor.RaiApp;

/**
 * Hands a status change of the service's cache to its STATUS_CHANGE broadcast and to the
 * listener set on the service.
 */
public class ServiceListener implements CacheListener {
    final AudioCacheService service;

    public ServiceListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String filePath, CacheStatus status) {
        service.broadcastStatusChange(filePath, status);
        if (service.listener != null) service.listener.onStatusChanged(filePath, status);
    }
}
