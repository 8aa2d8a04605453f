/*
 * Keeps one mutable CacheItem per url key in a HashMap. Setters go through item(), which stores a
 * fresh empty item the first time a url is seen. getStatus, isCached, getPath and getLocalName go
 * through getItem(), which hands back a new empty item for an unknown url without storing it, so
 * queries alone never make contains true. Only setStatus notifies the listener, and only when the
 * status really changes. writeToParcel and CREATOR define the byte layout that AudioCacheSaver
 * stores and AudioCacheLoader reads back.
 */
package com.teldelor.RaiApp;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: url -> CacheItem. The setters add the item of an url they don't hold yet,
 * and a status change is told to the listener. It parcels every url with its item, not the
 * listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    private CacheListener listener;

    public AudioCacheMap() {
    }

    private CacheItem item(String filePath) {
        CacheItem item = items.get(filePath);
        if (item == null) {
            item = CacheItem.empty();
            items.put(filePath, item);
        }
        return item;
    }

    @Override
    public CacheStatus getStatus(String filePath) {
        return getItem(filePath).status;
    }

    @Override
    public void setProgress(String filePath, int progress) {
        item(filePath).progress = progress;
    }

    @Override
    public void setItem(String filePath, int progress, CacheStatus status) {
        // Because the progress is set first, a listener told of the new status already sees the
        // new progress; it fires at most once, and not at all when the status is unchanged.
        setProgress(filePath, progress);
        setStatus(filePath, status);
    }

    @Override
    public void setStatus(String filePath, CacheStatus cacheStatus) {
        CacheItem item = item(filePath);
        // Setting the same status twice notifies only once.
        if (item.status != cacheStatus) {
            item.status = cacheStatus;
            if (listener != null) listener.onStatusChanged(filePath, cacheStatus);
        }
    }

    @Override
    public void setFilePath(String filePath, String localPath) {
        item(filePath).path = localPath;
    }

    /**
     * A new path in the cache folder for the url, named after its last segment.
     */
    @Override
    public String createTempPath(String filePath) {
        String name = Uri.parse(filePath).getLastPathSegment();
        // Example: for a url ending in /dir/a.mp3 the last segment is a.mp3, giving
        // <cache>/audio/<random uuid>_a.mp3, while a url with no path segment gets the name audio.
        // The random prefix keeps two urls with the same file name apart.
        return new File(getCacheDirPath(), UUID.randomUUID() + "_" + (name == null ? "audio" : name)).getPath();
    }

    @Override
    public void setCached(String filePath, boolean cached) {
        item(filePath).cached = cached;
    }

    @Override
    public String getCacheDirPath() {
        // Depends on App.onCreate having stored the context; the audio folder is only named here,
        // not created.
        return new File(App.getContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public CacheItem getItem(String filePath) {
        CacheItem item = items.get(filePath);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(String filePath) {
        return items.containsKey(filePath);
    }

    @Override
    public boolean isCached(String filePath) {
        return getItem(filePath).cached;
    }

    @Override
    public String getLocalName(String filePath) {
        // For an unknown url the path is "", and the name of File("") is "", so the result is also
        // empty.
        return new File(getPath(filePath)).getName();
    }

    @Override
    public String getPath(String filePath) {
        return getItem(filePath).path;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: the count, then for each entry the url, path, progress, status name and cached
        // as 0 or 1. createFromParcel reads the same fields in the same order, so a change to one
        // needs the same change to the other.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            // The status is stored by name rather than ordinal, so reordering CacheStatus keeps
            // saved data readable, while renaming a constant makes valueOf throw on load.
            dest.writeString(item.status.name());
            dest.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                // item() both creates and stores the entry; the loaded map has no listener until
                // setListener is called.
                CacheItem item = map.item(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                item.status = CacheStatus.valueOf(source.readString());
                item.cached = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
