package com.teldelor.RaiApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.teldelor.RaiApp.PlaylistStatus.*;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * outcome is reported by a broadcast with the default category. The status is also written to
 * shared preferences, so the static isLoading, isSaving and isExpanding checks can read it from
 * any context.
 */
public class Audio68456_PlaylistManager extends IntentService {

    // pacchetto
    private static final String PACKAGE_NAME = "com.teldelor.RaiApp.Audio68456.PlaylistManager";

    // sharedPreferences filename
    private static final String SHARED_PREFERENCES_FILENAME = PACKAGE_NAME;

    // stringhe
    public final static String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    public final static String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    public final static String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    public final static String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
    /**
     * Unlike the action and broadcast names, the extra keys do not include PACKAGE_NAME, so every
     * playlist manager class uses the same extra strings.
     */
    public final static String EXTRA_FILENAME = "com.teldelor.RaiApp.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_FILES_RES_ID = "com.teldelor.RaiApp.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.teldelor.RaiApp.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.teldelor.RaiApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.teldelor.RaiApp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.teldelor.RaiApp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = "com.teldelor.RaiApp.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = "com.teldelor.RaiApp.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.teldelor.RaiApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

    // playlist
    private static Playlist playlist;

    // playlist store
    private volatile PlaylistStore store;

    // playlist expander
    private volatile PlaylistExpander expander;

    // status playlist manager
    private volatile PlaylistStatus status;

    // annullato
    private volatile boolean cancelled;

    // costruttore
    public Audio68456_PlaylistManager() {
        super("Audio68456_PlaylistManager");
        // This sets only the in-memory status. Shared preferences keep whatever was last written
        // until setStatus runs.
        status = UNKNOWN;
    }

    // restituisce la playlist
    static Playlist getPlaylist() {
        // The playlist is static, so all instances share it along with setPlaylist. LOAD and
        // EXPAND replace it; EXPAND and SAVE read it.
        return playlist;
    }

    // carica la playlist dallo storage interno
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns the stored playlist only when the load finished without cancellation or failure
        // and the file is young enough; otherwise returns null. Sets FRESH, STALE, NOT_FOUND or
        // ERROR_LOADING. A failed load without an exception also sets ERROR_LOADING; a cancelled
        // one leaves the status unchanged. The new store is kept in the field so a cancel request
        // can reach it.
        long startTimeMillisecs;
        Playlist playlist;

        playlist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // Taken before the load so the time spent reading does not count toward the file
                // age.
                startTimeMillisecs = System.currentTimeMillis();

                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long fileAgeMillisecs;

                    // controlla se esiste un valore di maxAgeMillisecs maggiore di zero
                    fileAgeMillisecs = startTimeMillisecs - store.timestamp;
                    // A maxAgeMillisecs of zero or less turns the age check off. A timestamp later
                    // than the start time gives a negative age, which counts as stale. Example:
                    // with the default 86_400_000 and a file saved 90_000_000 ms before the start,
                    // the status becomes STALE.
                    if (maxAgeMillisecs <= 0 ||
                            (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
                        // se la playlist è stata caricata
                        playlist = store.getPlaylist(this);
                        setStatus(FRESH);
                    }
                    else {
                        setStatus(STALE);
                    }
                }
                else if (store.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    // restituisce lo stato del playlist manager
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing was written yet. The stored string must be a PlaylistStatus
        // constant name, or valueOf throws IllegalArgumentException.
        PlaylistStatus playlistStatus;

        playlistStatus = UNKNOWN;

        // ricava lo sharedPreferences
        SharedPreferences sharedPreferences;
        sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // ricava lo status dallo sharedPreferences
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    // imposta la playlist
    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    // salva la playlist nello storage interno
    private void savePlaylist(Playlist playlist, String filename) {
        // verifica il riferimento alla playlist
        if (playlist != null) {
            // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
            // and an error broadcast with the filename. Success ends in SAVED and PLAYLIST_SAVED.
            if (filename != null && !"".equals(filename)) {
                setStatus(SAVING);

                try {
                    store = new PlaylistStore(playlist);
                    if (store == null) {
                        return;
                    }

                    store.save(this, filename);

                    setStatus(SAVED);

                    // reinvia il messaggio di avvenuto salvataggio del file
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);

                    // Skips the error status and error broadcast below.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(ERROR_SAVING);

        // invia l'errore di salvataggio
        broadcastError(filename, null);
    }

    // imposta status e salva in sharedPreferences
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is set first because the error and NOT_LOADED broadcasts read it. commit below
        // writes synchronously, so a status check made right after this call sees the new value.
        status = playlistStatus;

        // ricava lo sharedPreferences
        SharedPreferences sharedPreferences;
        sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // ricava l'editor
            SharedPreferences.Editor editor;
            editor = sharedPreferences.edit();
            if (editor != null) {
                // aggiunge i dati nell'editor
                editor.putString("STATUS", playlistStatus.name());

                // applica le modifiche
                editor.commit();
            }
        }
    }

    // invia un messaggio di errore
    private void broadcastError(String filename, String id) {
        // EXTRA_STATUS carries the current status, so callers set the error status before calling
        // this. Filename and id are added only when not null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(intent);
    }

    // verifica se la playlist è in espansione
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding;
        PlaylistStatus playlistStatus;

        expanding = false;

        playlistStatus = getStatus(contextWrapper);
        if (playlistStatus == EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    // verifica se la playlist è in caricamento
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean loading;
        PlaylistStatus playlistStatus;

        loading = false;

        playlistStatus = getStatus(contextWrapper);
        // EXPANDING also counts as loading here.
        if (playlistStatus == LOADING ||
                playlistStatus == EXPANDING) {
            loading = true;
        }

        return loading;
    }

    // verifica se la playlist è in salvataggio
    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean saving;
        PlaylistStatus playlistStatus;

        saving = false;

        playlistStatus = getStatus(contextWrapper);
        // EXPANDING also counts as saving here.
        if (playlistStatus == SAVING ||
                playlistStatus == EXPANDING) {
            saving = true;
        }

        return saving;
    }

    // creazione del servizio
    @Override
    public void onCreate() {
        super.onCreate();
    }

    // distruzione del servizio
    @Override
    public void onDestroy() {
        // annulla il salvataggio del download se la thread non sta salvando
        if (status != SAVING) {
            // Cancelling works by setting the store state directly. While the manager status is
            // SAVING, the store is left to finish.
            if (store != null) {
                // se sta scaricando o salvando l'elemento
                if (store.isPending() || store.isRunning()) {
                    // annulla il salvataggio
                    store.state = TaskState.CANCELLED;
                }
            }
        }

        // annulla l'espansione della playlist
        if (expander != null) {
            // Only an expander that is started or running is cancelled.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // codice eseguito in thread separato
    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand runs first on the main thread, so a CANCEL request can set the volatile
        // fields while an earlier intent is still being handled here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename;
                final long maxAgeMillisecs;
                Playlist playlist;

                // Persisted before the filename is checked, so isLoading reports true for the
                // whole request.
                setStatus(LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 24 * 60 * 60 * 1_000 = 86_400_000 ms. This
                // fits in an int before widening to long.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1_000);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancellation wins over the load result and reports CANCELLED_LOADING.
                    // This covers the flag, the store state, or a cancelled expander from an
                    // earlier expand in this instance.
                    if (!cancelled &&
                            !(store != null && store.isCancelled()) &&
                            !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            // se la playlist è valida viene memorizzata
                            if (playlist != null) {
                                // reinvia il messaggio broadcast di avvenuto caricamento del file
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigns the static field, which the local of the same name
                                // hides. It is set before the broadcast so receivers calling
                                // getPlaylist see the new playlist.
                                Audio68456_PlaylistManager.this.playlist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(i);
                            }
                        }
                        else {
                            // se la playlist non è valida o viene reinviato
                            // il messaggio di playlist non caricata
                            Intent i = new Intent();
                            // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
                            // so receivers can tell why no playlist came back.
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        setStatus(CANCELLED_LOADING);

                        // invia l'errore di caricamento annullato
                        broadcastError(filename, null);
                    }
                }
                else {
                    // invia l'errore di nome del file non valido
                    setStatus(ERROR_LOADING);

                    // invia l'errore di caricamento della playlist
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding;
                int filesArrayResId, titlesArrayResId, descriptionsArrayResId, trackTypesArrayResId;
                String filename;
                Playlist expandedPlaylist;
                String playlistId;

                // Persisted first; isLoading and isSaving also report true while this status
                // holds.
                setStatus(EXPANDING);

                // string che ricorda l'id della playlist
                playlistId = null;

                // ricava la playlist
                playlist = getPlaylist();
                // Works on the shared playlist from an earlier LOAD or setPlaylist. Without one,
                // the error broadcast carries neither filename nor id.
                if (playlist != null) {
                    // ricorda l'id della playlist
                    playlistId = playlist.getId();

                    // All four ids must name string arrays. A missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    saveAfterExpanding = false;
                    // Only an empty filename blocks the save request. A null one lets it through,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel received before expansion starts skips building an expander.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);

                        // invia l'errore di espansione della playlist annullata
                        broadcastError(null, playlist.getId());

                        return;
                    }
                    else {
                        // riferimento a risorse
                        Resources resources;

                        // espande la playlist
                        // riferimento alle risorse
                        resources = getResources();
                        if (playlist != null && resources != null) {
                            // playlist espansa
                            expandedPlaylist = null;

                            // crea l'espansore della playlist
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (expander != null) {
                                String[] fileEntries, titleEntries, descriptionEntries, trackTypeEntries;

                                // ricava i vettori di stringhe per l'espansione della playlist
                                fileEntries = resources.getStringArray(filesArrayResId);
                                titleEntries = resources.getStringArray(titlesArrayResId);
                                descriptionEntries = resources.getStringArray(descriptionsArrayResId);
                                trackTypeEntries = resources.getStringArray(trackTypesArrayResId);

                                // Tracks, category, description and image are copied from the
                                // current playlist. A null result is reported below as
                                // ERROR_EXPANDING.
                                expandedPlaylist = expander.setTracks(playlist.getTracks()).setCategory(playlist.getCategory()).setDescription(playlist.getDescription()).setImage(playlist.getImage()).setEntries(fileEntries, titleEntries, descriptionEntries, trackTypeEntries).expand();
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }

                    // controlla se l'operazione è stata annullata
                    if (expander != null && expander.isCancelled()) {
                        // A cancelled expander discards any result, so the shared playlist is not
                        // replaced.
                        setStatus(CANCELLED_EXPANDING);

                        // invia l'errore di espansione della playlist annullata
                        broadcastError(null, playlistId);
                    }
                    else {
                        // se è stato ricavato un riferimento alla playlist espansa
                        if (expandedPlaylist != null) {
                            // EXPANDED is set before the optional save. The save then moves the
                            // status to SAVING and on to SAVED or ERROR_SAVING.
                            setStatus(EXPANDED);

                            // se la playlist espansa è valida viene memorizzata
                            if (expandedPlaylist != null) {
                                // reinvia il messaggio broadcast di avvenuta espansione del file
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the shared playlist before the broadcast, so receivers
                                // see the expanded one through getPlaylist.
                                Audio68456_PlaylistManager.this.playlist = expandedPlaylist;
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                                sendBroadcast(i);
                            }

                            // salva la playlist espansa
                            if (saveAfterExpanding) {
                                // salva la playlist espansa
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(ERROR_EXPANDING);

                            // invia l'errore di espansione della playlist
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // invia l'errore di playlist nulla
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                final String filename;

                // SAVING is set here and again inside savePlaylist. The playlist saved is the
                // shared static one.
                setStatus(SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // l'annullamento è gestito in onStartCommand
            }
        }
    }

    // intent di partenza del servizio
    // intent restituito dal messaggio di startService
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before the intent is queued, so the worker sees the
                // cancel while busy. The flag stays set for the rest of this instance's life.
                cancelled = true;

                // annulla il salvataggio
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }

                // annulla l'espansione della playlist
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, and onHandleIntent then ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
