/*
 * Parcels the cache with writeToParcel and writes the marshalled bytes over any earlier content of
 * the file, so AudioCacheLoader can rebuild the same map from it. A missing filename or map skips
 * the write and reports ERROR. The broadcast carries the filename either way, null included.
 */
package com.teldelor.RaiApp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, in its parcelled form;
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.teldelor.RaiApp.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.teldelor.RaiApp.extra.AUDIO_CACHE");
        String result = "ERROR";
        if (filename != null && cache != null) {
            Parcel parcel = Parcel.obtain();
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                // result turns SAVED only after write returns without an IOException.
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }
        Intent broadcastIntent = new Intent("com.teldelor.RaiApp.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
