/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a stored playlist through
 * PlaylistStore and rejects it when it is older than a maximum age. EXPAND rebuilds the shared
 * current playlist with PlaylistExpander from four string-array resources and can save it
 * afterwards, and SAVE writes the current playlist to a file. Outcomes are sent as broadcasts, and
 * setStatus records each phase both in a field and in private SharedPreferences, so the static
 * helpers can read it with only a context. The static currentPlaylist carries the hand-off: LOAD
 * and EXPAND replace it on success, EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must
 * come first, and CANCEL is acted on in onStartCommand.
 */
package com.teldelor.RaiApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio68466_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared by every instance of this class
     * in the process; it is set only by a successful LOAD or EXPAND or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last setStatus value; broadcastError and the PLAYLIST_NOT_LOADED extra
     * read it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL in onStartCommand and never cleared, so each later LOAD, and each later
     * EXPAND with a current playlist, handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread read these while
     * onHandleIntent replaces them on the worker thread; each holds the most recent task, finished
     * or not.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio68466_PlaylistManager() {
        // The name is given to the IntentService worker thread, which runs onHandleIntent for one
        // queued intent at a time.
        super("Audio68466_PlaylistManager");
    }

    // A non-positive ttl accepts a stored playlist of any age.
    private Playlist loadPlaylist(String filename, long ttl) {
        // Returns null for a stale, missing, unreadable, failed or cancelled file. A failed store
        // sets ERROR_LOADING; a cancelled one leaves the status as it was, which is LOADING when
        // called from LOAD.
        Playlist playlist = null;
        long age;
        // Assigned to the field before load starts, so a CANCEL arriving meanwhile can mark this
        // store cancelled.
        store = new PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before load, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example with ttl 5,000: now 10,000 and timestamp 4,000 give age 6,000, over
                    // ttl, so STALE; a timestamp after now gives a negative age, also STALE; age
                    // 3,000 builds the playlist as FRESH.
                    age = now - store.timestamp;
                    if (ttl > 0 && (age < 0 || age > ttl)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so callers see the latest phase without a service
     * instance; UNKNOWN comes back before any status was written, and valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.teldelor.RaiApp.Audio68466.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Seeds the shared playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load store in the field, so a later CANCEL or onDestroy acts on this
            // save task instead.
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    // error is cleared only after save returns without an IOException, so SAVED
                    // and PLAYLIST_SAVED are not sent for a failed write.
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    final Intent saved = new Intent();
                    saved.setAction("com.teldelor.RaiApp.Audio68466.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(saved);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                error = false;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference get the same value; commit writes synchronously, so the stored
     * status is already updated before any broadcast sent after this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.teldelor.RaiApp.Audio68466.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status field in the ERROR broadcast, so callers set the failure status
     * first; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        final Intent errored = new Intent();
        errored.setAction("com.teldelor.RaiApp.Audio68466.PlaylistManager.broadcast.ERROR");
        errored.addCategory(Intent.CATEGORY_DEFAULT);
        errored.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errored.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            errored.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(errored);
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * component holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStoredStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStoredStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStoredStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is left alone while SAVING, so destroying the service does not mark a write in
        // progress as cancelled; a running or pending expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isRunning() || store.isPending())) {
                store.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, choosing work by action; a null intent or
     * an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.teldelor.RaiApp.Audio68466.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME");
                // A missing extra gives 86,400,000 ms, which is one day; zero or a negative value
                // disables the age check in loadPlaylist.
                final long ttl = intent.getLongExtra("com.teldelor.RaiApp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, ttl);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a CANCEL is discarded and does not become current.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loaded = new Intent();
                            loaded.setAction("com.teldelor.RaiApp.Audio68466.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loaded);
                        }
                    } else {
                        final Intent notFound = new Intent();
                        notFound.setAction("com.teldelor.RaiApp.Audio68466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notFound.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        notFound.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.STATUS", status.name());
                        notFound.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notFound);
                    }
                } else {
                    // A null or empty filename fails at once without creating a store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.teldelor.RaiApp.Audio68466.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean save;
                // Works on the shared playlist as it is now; a later change to currentPlaylist
                // does not affect this expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Captured now so the error broadcasts below still name the playlist after a
                    // failed expansion sets playlist to null.
                    String id = playlist.getId();
                    // Each of the four IDs must name a string-array resource; a missing extra
                    // gives 0.
                    int fileResId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId =
                            intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId =
                            intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with the save flag set savePlaylist
                    // receives null and reports ERROR_SAVING after the EXPANDED broadcast.
                    save = (!"".equals(filename))
                            && intent.getBooleanExtra("com.teldelor.RaiApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    // A CANCEL received before expansion starts returns here without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] files, titles, descriptions, trackTypes;
                            // Assigned to the field before expand runs, so onStartCommand or
                            // onDestroy can cancel it while it works.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (expander != null) {
                                files = resources.getStringArray(fileResId);
                                titles = resources.getStringArray(titleResId);
                                descriptions = resources.getStringArray(descriptionResId);
                                trackTypes = resources.getStringArray(trackTypeResId);
                                // The expander takes tracks, description, category and image from
                                // the current playlist, adds entries built from the four arrays,
                                // and expand returns the new playlist.
                                playlist = expander.setTracks(playlist.getTracks())
                                        .setDescription(playlist.getDescription())
                                        .setCategory(playlist.getCategory())
                                        .setImage(playlist.getImage())
                                        .setEntries(files, titles, descriptions, trackTypes)
                                        .expand();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked before the result, so a cancelled expansion is reported even if
                    // expand returned a playlist.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent expanded = new Intent();
                            expanded.setAction("com.teldelor.RaiApp.Audio68466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored as current before broadcasting, so receivers of
                            // PLAYLIST_EXPANDED read the expanded playlist.
                            currentPlaylist = playlist;
                            expanded.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(expanded);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.teldelor.RaiApp.Audio68466.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is reported even when savePlaylist then rejects a null current playlist
                // or a missing filename and switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME"));
            } else if ("com.teldelor.RaiApp.Audio68466.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when an intent is delivered, before it is queued, so CANCEL takes
     * effect here while a LOAD or EXPAND is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.teldelor.RaiApp.Audio68466.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Set first so the worker's checks see it even when no store or expander has been
            // created yet.
            cancelled = true;
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        // CANCEL is still passed to super, which queues it for onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
