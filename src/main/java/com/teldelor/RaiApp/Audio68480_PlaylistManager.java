/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through broadcasts. The current phase is kept in a volatile field and also
 * stored in private SharedPreferences, so other components can poll it through the static query
 * helpers. A loaded or expanded playlist becomes the static current playlist, which later EXPAND
 * and SAVE requests work on, so a LOAD has to come first. CANCEL is acted on in onStartCommand: it
 * sets a flag and cancels the active store or expander task, because queued intents reach
 * onHandleIntent only after the running request ends.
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

public class Audio68480_PlaylistManager extends IntentService {

	public Audio68480_PlaylistManager() {
		super("Audio68480_PlaylistManager");
	}

	/**
	 * Static, so it outlives a single service instance; it holds the last playlist loaded or
	 * expanded, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent on the main thread; volatile so the worker thread sees the
	 * change while it handles a request.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }

	/**
	 * Updates the in-memory status and stores its enum name under STATUS; commit writes
	 * synchronously, so the stored value is in place before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences("com.teldelor.RaiApp.Audio68480.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	/**
	 * Reads the stored status and falls back to UNKNOWN when nothing has been stored yet; the
	 * stored text must be an enum constant name, which is what setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences("com.teldelor.RaiApp.Audio68480.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * These helpers answer from the stored status, so any component can call them without holding
	 * the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Un salvataggio in corso non viene interrotto
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning()))
				store.state = TaskState.CANCELLED;
		}
		// Unlike the store, the expander is cancelled whatever the current phase.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives, while onHandleIntent would see it only after the current request
			// ends.
			if ("com.teldelor.RaiApp.Audio68480.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null)
					store.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The intent is still passed to IntentService, so a CANCEL is also queued and later
		// reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.teldelor.RaiApp.Audio68480.PlaylistManager.action.LOAD".equals(action)) {
				// Caricamento playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME");
				final long defaultMaxAge = 1000 * 60 * 60 * 24; // Default di un giorno
				// A max age of zero or less turns off the staleness check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra("com.teldelor.RaiApp.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAge);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is detected from the service flag or from either task; any of
					// them takes precedence over a loaded playlist, which is then discarded.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Operazione cancellata
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.teldelor.RaiApp.Audio68480.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast is sent, so
								// receivers can read it with getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.teldelor.RaiApp.Audio68480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// Errore
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.teldelor.RaiApp.Audio68480.PlaylistManager.action.EXPAND".equals(action)) {
				// Espansione playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist; // Prelazione della playlist corrente in processamento
				if (playlist != null) {
					String playlistId = playlist.getId();
					// Each resource id defaults to 0, so the caller must pass valid string-array
					// ids; getStringArray throws Resources.NotFoundException for an unknown id.
					int filesResourceId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME");
					// A null filename still lets save be true here; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.teldelor.RaiApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						// Se c'e' stata una cancellazione dura dell'operazione, quest'ultima non e' avvenuta all'interno di expander (ma in un altro contesto)
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the current playlist's id and name,
								// copies its tracks and metadata, and adds entries from the four
								// parallel resource arrays.
								expander = new PlaylistExpander(playlist.getId(), playlist.getName());
								if (expander != null) {
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources.getStringArray(trackTypesResourceId);

									playlist = expander
										.setTracks(playlist.getTracks())
										.setCategory(playlist.getCategory())
										.setDescription(playlist.getDescription())
										.setImage(playlist.getImage())
										.setEntries(files, titles, descriptions, trackTypes)
										.expand();
								}
								else
									playlist = null;
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}

					// A cancellation inside the expander takes precedence over any playlist it
					// returned.
					if (expander != null && expander.isCancelled()) {
						// Operazione cancellata
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.teldelor.RaiApp.Audio68480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if (save)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.teldelor.RaiApp.Audio68480.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Works on whatever playlist is current; if none is loaded or no filename is
				// given, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.teldelor.RaiApp.Audio68480.PlaylistManager.action.CANCEL".equals(action)) {
				// L'effettiva cancellazione avviene nell'onStartCommand
			}
		}
	}

	/**
	 * Returns the stored playlist only when it loaded and is fresh. Otherwise it returns null and
	 * sets the status to STALE, NOT_FOUND or ERROR_LOADING; on cancellation the status stays at
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		store = new PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before loading, so a slow read does not make the file look
				// older.
				long now = System.currentTimeMillis();
				store.load(Audio68480_PlaylistManager.this, filename);
				if (store.isCancelled() || store.hasFailed()) {
					// Cancellazione o errore nel caricamento
					if (store.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long age = now - store.timestamp;
					// Example: with the default one-day limit of 86400000 ms, a file saved 25
					// hours earlier has an age of 90000000 ms and is STALE. A timestamp in the
					// future gives a negative age and is STALE as well.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						// Operazione completata con successo
						playlist = store.getPlaylist(Audio68480_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Playlist non trovata
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// Errore nel caricamento (a causa di lettura o deserializzazione)
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any path that does not return after a successful save falls through to ERROR_SAVING and an
	 * ERROR broadcast: a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new store wrapping the playlist replaces the field, so onDestroy and CANCEL act
			// on this save task.
			store = new PlaylistStore(playlist);
			if (store != null) {
				try {
					store.save(Audio68480_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.teldelor.RaiApp.Audio68480.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.teldelor.RaiApp.Audio68480.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries the current phase, so receivers can tell a cancellation from a
		// failure; the filename and playlist id are added only when known.
		broadcastIntent.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
}
