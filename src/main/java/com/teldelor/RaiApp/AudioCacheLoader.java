/*
 * Reads the whole file named by the FILENAME extra into memory, rebuilds an AudioCacheMap from
 * those bytes through AudioCacheMap.CREATOR, and broadcasts the outcome with the filename echoed
 * back so a receiver can tell which load ended. A read failure, or bytes the creator cannot parse,
 * leaves cache null and produces ERROR. An example of such bytes is a status name that is no
 * longer a CacheStatus constant.
 */
package com.teldelor.RaiApp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads back the audio cache that AudioCacheSaver wrote to the app's private file FILENAME;
 * broadcasts LOADED with the AUDIO_CACHE map, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.teldelor.RaiApp.extra.FILENAME");
        AudioCacheMap cache = null;
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
            // unmarshall leaves the read position at the end of the data, so it is reset to 0
            // before the creator reads the item count.
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            parcel.setDataPosition(0);
            cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            // The parcel is recycled on success and on failure alike.
            parcel.recycle();
        }
        Intent broadcastIntent = new Intent("com.teldelor.RaiApp.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FILENAME", filename);
        if (cache != null) broadcastIntent.putExtra("com.teldelor.RaiApp.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcastIntent);
    }
}
