package com.teldelor.RaiApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.teldelor.RaiApp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String loadedFileName = intent.getStringExtra("com.teldelor.RaiApp.extra.FILENAME");
            if (loadedFileName != null && loadedFileName.equals(service.loadingFile)) {
                service.pendingSaveFile = loadedFileName;
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.teldelor.RaiApp.extra.AUDIO_CACHE");
                if (loadedFileName.equals(service.pendingLoadFile)) service.pendingLoadFile = "";
                service.cache.setListener(new LoaderListener(this));
                service.broadcastLoaded(loadedFileName);
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ("com.teldelor.RaiApp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String loadedFileName = intent.getStringExtra("com.teldelor.RaiApp.extra.FILENAME");
            if (loadedFileName != null && loadedFileName.equals(service.loadingFile)) {
                service.broadcastCancelled(loadedFileName);
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ("com.teldelor.RaiApp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String loadedFileName = intent.getStringExtra("com.teldelor.RaiApp.extra.FILENAME");
            if (loadedFileName != null && loadedFileName.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
