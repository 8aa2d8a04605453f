package com.teldelor.RaiApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.teldelor.RaiApp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String savedFileName = intent.getStringExtra("com.teldelor.RaiApp.extra.FILENAME");
            if (savedFileName != null && savedFileName.equals(service.savingFile)) {
                service.broadcastSaved(savedFileName);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.startLoader(service.pendingLoadFile);
                    // if a load has already been requested it can start
                    service.pendingLoadFile = "";
                }
            }
        } else if ("com.teldelor.RaiApp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String loadedFileName = intent.getStringExtra("com.teldelor.RaiApp.extra.FILENAME");
            if (loadedFileName != null && loadedFileName.equals(service.savingFile)) {
                service.broadcastCancelled(loadedFileName);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.startLoader(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        } else if ("com.teldelor.RaiApp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String loadedFileName = intent.getStringExtra("com.teldelor.RaiApp.extra.FILENAME");
            if (loadedFileName != null && loadedFileName.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.startLoader(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        }
    }
}
