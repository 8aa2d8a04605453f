package com.teldelor.RaiApp;

import android.os.Binder;

/**
 * Handed to clients that bind to AudioCacheService.
 */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
