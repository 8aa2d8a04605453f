/*
 * Runs an Android service that wraps a map of audio cache items keyed by source URL, passing each
 * query and setter to that map and returning defaults when it is null. Downloads, saving the map
 * and loading a map are handed to other services through intents. Their results come back as
 * broadcasts to three receivers registered in onCreate, which update the map and the save/load
 * state and rebroadcast under this service's own actions. queueLoad sets the order: once a cache
 * has been loaded, it is saved back first, and the next load starts only after the saver replies.
 * onDestroy unregisters the receivers, saves the last loaded cache and drops the map.
 */
package com.teldelor.RaiApp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps a cached archive of downloaded audio files plus the information about their state.
 * - getItem(), contains(), isCached(), getStatus() and getLocalName() are main query methods.
 * - startSaver(), startLoader() to save/load this cache to/from disk files.
 * - setListener() to set the listener for cache changes.
 * - download() to download an item or report it as already cached.
 * - cancelDownload() to cancel.
 * - deleteItem() to delete.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Starts as a fresh AudioCacheMap, is replaced by the map parceled back on LOADED, and is set
     * to null in onDestroy, which is why every delegating method below checks for null.
     */
    CacheStore cache;
    // keeps the current status of the cache map and has all the methods to handle it.

    private final Handler handler = new Handler();

    /**
     * Name of the file the loader service is working on, or empty. startLoader ignores a second
     * request for the same name while it is set, and the loader receiver acts only on replies
     * whose file name matches it.
     */
    String loadingFile;
    /**
     * Name of the file being saved, or empty. startSaver ignores a repeat request for it while it
     * is set, and the saver receiver acts only on replies that match it.
     */
    String savingFile;

    /**
     * Set true together with the matching name field and reset together with it on every reply and
     * in onDestroy.
     */
    boolean loading;
    boolean saving;

    /**
     * Name of the file the current map was loaded from, set on LOADED. queueLoad and onDestroy
     * save back to it. Empty means nothing has been loaded yet, so there is nothing to save.
     */
    String pendingSaveFile;
    /**
     * Load waiting for a save to finish. queueLoad sets it, and the saver receiver starts it when
     * SAVED, CANCELLED or ERROR arrives for the file being saved.
     */
    String pendingLoadFile;

    /**
     * Created and registered in onCreate, then unregistered and set to null in onDestroy, so null
     * means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    CacheListener listener;
    // the listener set through setListener().

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Empty pending names make queueLoad load at once until the first load completes. onCreate
     * replaces the map made here only if it is null or AudioCacheMap.EMPTY.
     */
    public AudioCacheService() {
        pendingSaveFile = "";
        pendingLoadFile = "";
        cache = new AudioCacheMap();
    }

    /**
     * Gets a status value from this List.
     * @return The current cache status for the item, determined from the file path
     */
    @Override
    public final CacheStatus getStatus(String filePath) {
        // Answers NONE when no map exists, for example after onDestroy. The other getters likewise
        // fall back to an empty string, false or CacheItem.empty().
        return cache != null ? cache.getStatus(filePath) : CacheStatus.NONE;
    }

    @Override
    public final void setProgress(String filePath, int progress) {
        // Setters do nothing when the map is null, so calls made after onDestroy are dropped
        // without error.
        if (cache != null) cache.setProgress(filePath, progress);
    }

    /**
     * Sets all information for a given file path.
     */
    @Override
    public final void setItem(String filePath, int progress, CacheStatus status) {
        if (cache != null) cache.setItem(filePath, progress, status);
    }

    @Override
    public final void setStatus(String filePath, CacheStatus cacheStatus) {
        if (cache != null) cache.setStatus(filePath, cacheStatus);
    }

    /**
     * Sets the local path for the given file path.
     */
    @Override
    public final void setFilePath(String filePath, String localPath) {
        if (cache != null) cache.setFilePath(filePath, localPath);
    }

    @Override
    public final String createTempPath(String filePath) {
        return cache != null ? cache.createTempPath(filePath) : "";
    }

    /**
     * Sets cached, yes or no.
     * @param filePath The file path
     * @param cached True if the local file exists in the local cache folder.
     */
    @Override
    public final void setCached(String filePath, boolean cached) {
        if (cache != null) cache.setCached(filePath, cached);
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final CacheItem getItem(String filePath) {
        return cache != null ? cache.getItem(filePath) : CacheItem.empty();
    }

    @Override
    public final boolean contains(String filePath) {
        return cache != null ? cache.contains(filePath) : false;
    }

    @Override
    public final boolean isCached(String filePath) {
        return cache != null ? cache.isCached(filePath) : false;
    }

    @Override
    public final String getLocalName(String filePath) {
        return cache != null ? cache.getLocalName(filePath) : "";
    }

    @Override
    public final String getPath(String filePath) {
        return cache != null ? cache.getPath(filePath) : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        // Only stored here. The map's own listener is set separately: a ServiceListener in
        // onCreate, replaced by a LoaderListener after each load.
        this.listener = listener;
    }

    /**
     * Downloads an audio file to cache if not already present.
     * If already downloaded it broadcasts that the file is in cache.
     * @param fromUrl The source url of the file
     * @param force Download anyway
     * @param autostart If true the file will be started autonatically
     * @return Is true if the file is already in cache or will be downloaded
     */
    public final boolean download(String fromUrl, boolean force, boolean autostart) {
        // A null or empty URL, or no map, skips to return false without any broadcast.
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            // When force is false, a URL marked cached is checked against the disk. If its file
            // exists, the status becomes READY and ALREADY_IN_CACHE is sent instead of
            // downloading. If the file is gone, the method goes on to download it as if it were
            // not cached.
            if (!force && cache.isCached(fromUrl)) {
                String toPath = cache.getPath(fromUrl);
                File oFile = new File(toPath);
                if (oFile.exists()) {
                    cache.setStatus(fromUrl, CacheStatus.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.teldelor.RaiApp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FROM_URI", fromUrl);
                    broadcastIntent.putExtra("com.teldelor.RaiApp.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.teldelor.RaiApp.extra.AUTOPLAY", autostart);
                    // pass along the autostart flag from upstairs
                    sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // Without a network nothing is queued and false is returned, so the item's status
            // stays as it was.
            if (NetworkCheck.isAvailable()) {
                // The downloader receiver later moves QUEUED to DOWNLOADING, DOWNLOADED, CANCELLED
                // or ERROR as broadcasts arrive.
                cache.setStatus(fromUrl, CacheStatus.QUEUED);
                File oDir = new File(cache.getCacheDirPath());
                // Creates the cache folder before the downloader writes into it. A false result
                // when the folder already exists is ignored.
                oDir.mkdirs();
                // The temp path is stored on the item first, so the TO_PATH read back from the map
                // below is the same path the item now records.
                String tempPath = cache.createTempPath(fromUrl);
                cache.setFilePath(fromUrl, tempPath);
                Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
                downloader.putExtra("com.teldelor.RaiApp.extra.FROM_URI", fromUrl);
                downloader.putExtra("com.teldelor.RaiApp.extra.TO_PATH", cache.getPath(fromUrl));
                downloader.putExtra("com.teldelor.RaiApp.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.teldelor.RaiApp.extra.AUTOPLAY", autostart);
                // OVERWRITE is always sent as false. force only decides whether the cached check
                // above is skipped.
                downloader.putExtra("com.teldelor.RaiApp.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                // this code allows filtering of these types as unacceptable.
                downloader.putStringArrayListExtra("com.teldelor.RaiApp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Returns true as soon as the request is handed off. The outcome arrives later
                // through FileDownloaderReceiver.
                startService(downloader);
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels the downloading for this url.
     * Asks the downloader service to cancel it, if it is currently downloading.
     * @param fromUrl The source url of the file
     */
    public final void cancelDownload(String fromUrl) {
        // A cancel request is sent only when the item's status is DOWNLOADING. QUEUED and every
        // other state send nothing. The CANCEL action goes to the same FileDownloader service,
        // whose CANCELLED reply is handled by the receiver below.
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            CacheStatus cacheStatus = cache.getStatus(fromUrl);
            if (cacheStatus != CacheStatus.QUEUED && cacheStatus == CacheStatus.DOWNLOADING) {
                Intent stopIntent = new Intent(
                        "com.teldelor.RaiApp.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                stopIntent.putExtra("com.teldelor.RaiApp.extra.FROM_URI", fromUrl);
                this.startService(stopIntent);
            }
        }
    }

    /**
     * Deletes the local file from cache.
     * Returns false if it's not in cache.
     * If the local file is already missing, the item is marked as not cached and its status set to READY.
     */
    public final boolean deleteItem(String fromUrl) {
        // Only items marked cached get past this check, and all others return false. True is
        // returned whenever the check passes, even when the stored path is empty and nothing else
        // happens.
        if (cache != null && fromUrl != null && fromUrl.length() > 0 && cache.isCached(fromUrl)) {
            String toPath = cache.getPath(fromUrl);
            if (toPath != null && toPath.length() > 0) {
                File oFile = new File(toPath);
                if (oFile.exists()) {
                    // The deletion runs in the background with a DeleteCallback holding this
                    // service, the URL and the path, so true is returned before the file is gone.
                    new FileDeleteTask(new DeleteCallback(this, fromUrl, toPath)).execute(toPath);
                    // begin a background task for deleting
                } else {
                    // The file is already missing, so the cached flag is cleared and READY set
                    // right away, with no broadcast from here.
                    cache.setCached(fromUrl, false);
                    cache.setStatus(fromUrl, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each broadcast helper builds an intent with this service's own action plus CATEGORY_DEFAULT,
     * so clients watch these actions rather than the downloader's, saver's or loader's.
     */
    final void broadcastDownloading(String fromUrl, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldelor.RaiApp.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUrl, String toPath, boolean autostart) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldelor.RaiApp.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.AUTOPLAY", autostart);
        // pass the autostart flag along
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldelor.RaiApp.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The status travels as its enum name string, and the URL goes in the FILE extra rather than
     * FROM_URI.
     */
    final void broadcastStatusChange(String fromUrl, CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldelor.RaiApp.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FILE", fromUrl);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The three error helpers share one ERROR action: one with a message and URL, one with an
     * empty FILE, and one with only FILE set. Receivers must allow ERROR_MESSAGE to be absent.
     */
    final void broadcastErrorMessage(String fromUrl, String messageText) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldelor.RaiApp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.ERROR_MESSAGE", messageText);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FILE", fromUrl);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldelor.RaiApp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorFile(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldelor.RaiApp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FILE", filename);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldelor.RaiApp.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldelor.RaiApp.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * CANCELLED is sent for both saves and loads, so the FILENAME extra is the only way to tell
     * them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldelor.RaiApp.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.RaiApp.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Parcels the current map itself into the intent, so the saver gets the map as it is at this
     * moment. The cast works because this class only ever assigns AudioCacheMap instances to
     * cache. A null or empty name, such as an empty pendingSaveFile in onDestroy, does nothing,
     * and a name equal to savingFile is ignored while that save runs.
     */
    private void startSaver(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFile)) {
                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                saverIntent.putExtra("com.teldelor.RaiApp.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                saverIntent.putExtra("com.teldelor.RaiApp.extra.FILENAME", filename);
                saving = true;
                savingFile = filename;
                startService(saverIntent);
            }
        }
    }

    /**
     * The loader receives only a name, and the loaded map comes back in the LOADED broadcast. A
     * name equal to loadingFile is dropped while that load runs. Starting the queued name clears
     * pendingLoadFile so it is not started a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(loadingFile)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.teldelor.RaiApp.extra.FILENAME", filename);
                loading = true;
                loadingFile = filename;
                startService(loaderIntent);
                if (filename.equals(pendingLoadFile)) pendingLoadFile = "";
            }
        }
    }

    /**
     * Example: after loading A, pendingSaveFile is A. queueLoad(B) sets pendingLoadFile to B and
     * saves A. When the saver reports SAVED, CANCELLED or ERROR for A, the saver receiver starts
     * loading B. queueLoad(A) only clears any pending load. Before any load, pendingSaveFile is
     * empty and B loads at once.
     */
    public final void queueLoad(String pendingFile) {
        if (pendingFile == null || pendingFile.length() == 0) return;
        // nothing to load
        if (pendingSaveFile == null || pendingSaveFile.length() == 0) {
            // nothing to save, load right away
            startLoader(pendingFile);
        }
        else if (!pendingFile.equals(pendingSaveFile)) {
            // pending load requested
            pendingLoadFile = pendingFile;
            // If a save of the same name is already running, startSaver does nothing, and the
            // waiting load starts when that earlier save replies.
            startSaver(pendingSaveFile);
            // first save pending cache, then it will be loaded
        } else {
            // the same cache previously retrieved. Clean pending load, just go on without the need to load
            pendingLoadFile = "";
        }
    }

    @Override
    public void onCreate() {
        // Keeps a map that already exists unless it is the shared EMPTY instance, then attaches a
        // ServiceListener for change callbacks.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceListener(this));
        // will send back information to this service
        // receivers set up ---------------------------------------------------------
        if (downloaderReceiver == null) {
            // Each receiver is created and registered only while its field is null, which prevents
            // registering the same receiver twice.
            IntentFilter broadcastIntentFilter = new IntentFilter("com.teldelor.RaiApp.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntentFilter.addAction("com.teldelor.RaiApp.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntentFilter.addAction("com.teldelor.RaiApp.FileDownloader.broadcast.CANCELLED");
            broadcastIntentFilter.addAction("com.teldelor.RaiApp.FileDownloader.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerReceiver(downloaderReceiver, broadcastIntentFilter);
            // feedback is given back to below receiver
        }
        if (saverReceiver == null) {
            IntentFilter broadcastIntentFilter = new IntentFilter("com.teldelor.RaiApp.AudioCacheSaver.broadcast.SAVED");
            broadcastIntentFilter.addAction("com.teldelor.RaiApp.AudioCacheSaver.broadcast.CANCELLED");
            broadcastIntentFilter.addAction("com.teldelor.RaiApp.AudioCacheSaver.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, broadcastIntentFilter);
                // Save state is reset here, so replies are matched against an empty name until
                // startSaver sets one.
                saving = false;
                savingFile = "";
            }
            // feedback is given back to below receiver
        }
        if (loaderReceiver == null) {
            IntentFilter broadcastIntentFilter = new IntentFilter("com.teldelor.RaiApp.AudioCacheLoader.broadcast.LOADED");
            broadcastIntentFilter.addAction("com.teldelor.RaiApp.AudioCacheLoader.broadcast.CANCELLED");
            broadcastIntentFilter.addAction("com.teldelor.RaiApp.AudioCacheLoader.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, broadcastIntentFilter);
                loading = false;
                loadingFile = "";
            }
            // feedback is given back to below receiver
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save. The reply to that save is
        // therefore never handled here, and any load still queued in pendingLoadFile will not
        // start.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // savingFile is cleared before startSaver below, so the final save is started even if
            // a save of the same name was in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Saves back to the file last loaded. If nothing was loaded, pendingSaveFile is empty and
        // no save starts. The map is parceled into the intent before cache is set to null below.
        startSaver(pendingSaveFile);
        // save the current cache before stopping
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. Unknown actions and SET_ITEM do nothing. SAVE_CACHE and
        // LOAD_CACHE fall back to a fixed default file name when FILENAME is missing or empty, and
        // they call startSaver and startLoader directly without the save-before-load order of
        // queueLoad.
        String intentAction = intent.getAction();
        if (intentAction.equals("com.teldelor.RaiApp.AudioCache.action.START")) {
            // nothing to do. Only to get connected to it.
        } else if (intentAction.equals("com.teldelor.RaiApp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.teldelor.RaiApp.extra.FILENAME");
            startSaver((filename == null || filename.length() == 0) ? "com.teldelor.RaiApp_cache.dat" : filename);
            // pass back to the saver function
        } else if (intentAction.equals("com.teldelor.RaiApp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.teldelor.RaiApp.extra.FILENAME");
            startLoader((filename == null || filename.length() == 0) ? "com.teldelor.RaiApp_cache.dat" : filename);
            // pass back to the loader function
        } else if (intentAction.equals("com.teldelor.RaiApp.AudioCache.action.SET_ITEM")) {
            // not implemented here.
        } else if (intentAction.equals("com.teldelor.RaiApp.AudioCache.action.DOWNLOAD")) {
            // start this download or report it as already cached
            download(intent.getStringExtra("com.teldelor.RaiApp.extra.FROM_URI"),
                    intent.getBooleanExtra("com.teldelor.RaiApp.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.teldelor.RaiApp.extra.AUTOPLAY", false));
        } else if (intentAction.equals("com.teldelor.RaiApp.AudioCache.action.DELETE")) {
            // delete the file and clean cache
            deleteItem(intent.getStringExtra("com.teldelor.RaiApp.extra.FROM_URI"));
        }
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
        // Ensures that onRebind() is called when a client re-binds.
    }

    /**
     * Receives all downloading results. From downloading just started to download is accomplished or has failed.
     * Results update the cache and are broadcast further.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * onReceive reads service.cache without a null check. It relies on onDestroy unregistering
         * this receiver before cache is set to null.
         */
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every branch ignores URLs the map does not contain. DOWNLOADING records the status
            // and rebroadcasts with the TO_PATH the downloader reported.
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
                        // Marks the item cached before setting DOWNLOADED, then passes on the
                        // AUTOPLAY flag the downloader returned from the original request.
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
                        // A cancelled download only updates the status, with no rebroadcast from
                        // here.
                        service.cache.setStatus(downloadUrl, CacheStatus.CANCELLED);
                    }
                }
            } else if ("com.teldelor.RaiApp.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.teldelor.RaiApp.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (service.cache.contains(downloadUrl)) {
                        service.cache.setStatus(downloadUrl, CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.teldelor.RaiApp.extra.ERROR_MESSAGE");
                        // Sends ERROR with an empty FILE when no message came. Otherwise the
                        // message text is put into the FILE extra through broadcastErrorFile.
                        if (errorMessage == null || errorMessage.length() == 0) service.broadcastError();
                        else service.broadcastErrorFile(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Clears save state when the saver replies about the file being saved, and in all three
     * outcomes starts the load that queueLoad left waiting. Replies for other names are ignored.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldelor.RaiApp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.teldelor.RaiApp.extra.FILENAME");
                // Only a reply for savingFile counts, so a late reply from an earlier save is
                // dropped.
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
                // A cancelled save still releases the waiting load, so the next cache is loaded
                // even though the previous one was not written.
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
                // A failed save is reported with an empty FILE, and the waiting load still starts.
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

    /**
     * Swaps in the loaded map on LOADED and clears load state on every reply whose name matches
     * loadingFile.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldelor.RaiApp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.teldelor.RaiApp.extra.FILENAME");
                if (loadedFileName != null && loadedFileName.equals(service.loadingFile)) {
                    // The loaded name becomes the save target for later queueLoad and onDestroy
                    // calls.
                    service.pendingSaveFile = loadedFileName;
                    // The parceled map replaces the current one, and it gets a LoaderListener
                    // built around this receiver instead of the ServiceListener attached in
                    // onCreate.
                    service.cache = (AudioCacheMap)intent.getParcelableExtra("com.teldelor.RaiApp.extra.AUDIO_CACHE");
                    if (loadedFileName.equals(service.pendingLoadFile)) service.pendingLoadFile = "";
                    service.cache.setListener(new LoaderListener(this));
                    service.broadcastLoaded(loadedFileName);
                    // The load flags are reset only after LOADED has been broadcast.
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
            else if ("com.teldelor.RaiApp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.teldelor.RaiApp.extra.FILENAME");
                // A cancelled or failed load leaves the current map and pendingSaveFile unchanged.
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
}
