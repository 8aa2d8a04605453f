package com.teldelor.RaiApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives all downloading results. From downloading just started to download is accomplished or has failed.
 * Results update the cache and are broadcast further.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.teldelor.RaiApp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String downloadUrl = intent.getStringExtra("com.teldelor.RaiApp.extra.FROM_URI");
            if (downloadUrl != null && downloadUrl.length() > 0) {
                if (service.cache.contains(downloadUrl)) {
                    String localName = intent.getStringExtra("com.teldelor.RaiApp.extra.TO_PATH");
                    service.cache.setStatus(downloadUrl, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(downloadUrl, localName);
                }
            }
        }
        if ("com.teldelor.RaiApp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String downloadUrl = intent.getStringExtra("com.teldelor.RaiApp.extra.FROM_URI");
            if (downloadUrl != null && downloadUrl.length() > 0) {
                if (service.cache.contains(downloadUrl)) {
                    String localPath = intent.getStringExtra("com.teldelor.RaiApp.extra.TO_PATH");
                    service.cache.setCached(downloadUrl, true);
                    service.cache.setStatus(downloadUrl, CacheStatus.DOWNLOADED);
                    boolean autostart = intent.getBooleanExtra("com.teldelor.RaiApp.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(downloadUrl, localPath, autostart);
                    // we pass out the autostart flag
                }
            }
        } else if ("com.teldelor.RaiApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String downloadUrl = intent.getStringExtra("com.teldelor.RaiApp.extra.FROM_URI");
            if (downloadUrl != null && downloadUrl.length() > 0) {
                if (service.cache.contains(downloadUrl)) {
                    service.cache.setStatus(downloadUrl, CacheStatus.CANCELLED);
                }
            }
        } else if ("com.teldelor.RaiApp.FileDownloader.broadcast.ERROR".equals(action)) {
            String downloadUrl = intent.getStringExtra("com.teldelor.RaiApp.extra.FROM_URI");
            if (downloadUrl != null && downloadUrl.length() > 0) {
                if (service.cache.contains(downloadUrl)) {
                    service.cache.setStatus(downloadUrl, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.teldelor.RaiApp.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() == 0) service.broadcastError();
                    else service.broadcastErrorFile(errorMessage);
                }
            }
        }
    }
}
