package com.teldelor.RaiApp;

/**
 * The ServiceListener of a loaded cache: the same, for the service behind the loader receiver.
 */
public class LoaderListener extends ServiceListener {

    public LoaderListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
