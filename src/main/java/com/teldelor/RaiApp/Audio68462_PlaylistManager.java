/*
 * Loads, expands and saves one shared playlist, with every action name under the Audio68462 prefix
 * and its status kept under the Audio68462 preferences name, while the extra keys use the common
 * PlaylistManager prefix. Each handler calls setStatus at each step, and broadcastError and the
 * NOT_LOADED broadcast copy the status field into their STATUS extra. The static currentPlaylist
 * carries results between requests: LOAD and EXPAND install their output there, EXPAND and SAVE
 * read it, so they depend on a prior LOAD or setCurrentPlaylist call. The volatile loader and
 * expander fields let the main thread cancel work that the worker thread started.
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

/**
 * No lock is used; main-thread callbacks and the worker thread share state only through the
 * volatile fields and the static playlist.
 */
public class Audio68462_PlaylistManager extends IntentService {
	/**
	 * A background IntentService which loads, expands and saves the current playlist.
	 * Its current status is stored in shared prefs so that other processes can interrogate the status without having to bind to the service.
	 * Requests are processed one at a time in a queue; cancellation requests are handled in onStartCommand.
	 * Results are reported with broadcasts.
	 */
    public Audio68462_PlaylistManager() {
        // The name is handed to IntentService for its worker thread.
        super("Audio68462_PlaylistManager");
    }
    
	/**
	 * Only onStartCommand sets this, and nothing on this instance clears it, so once a CANCEL is
	 * seen, every later LOAD or EXPAND in the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it survives service restarts within the process and is visible to every caller of
	 * the two static accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the last status written; onDestroy uses it to spare a running save, and the error
	 * and NOT_LOADED broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reused for both loading and saving; whichever request ran last leaves its PlaylistStore here
	 * for onDestroy and CANCEL to inspect.
	 */
	private volatile PlaylistStore loader;
	/**
	 * Left in place after an EXPAND, so the cancellation test after a later LOAD still consults
	 * it.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Returns the playlist only when the file was read in full and is recent enough. A
	 * maxAgeMilliseconds of zero or less skips the age check. A cancelled or failed read returns
	 * null; a failed one sets ERROR_LOADING, a cancelled one leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.loader = new PlaylistStore();
		if (loader != null) {
			try {
				// Taken before reading, so the read time is not added to the age computed below.
				long nowMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// only if reading was not interrupted and there were no
					// exceptions
					long dataAge = nowMilliseconds - loader.timestamp;
					// Example: maxAgeMilliseconds 3600000 and a timestamp 1800000 ms before the
					// request gives dataAge 1800000, within the limit, so the playlist is FRESH;
					// with a timestamp 7200000 ms back it is STALE; a timestamp ahead of the clock
					// makes dataAge negative and also STALE.
					if (maxAgeMilliseconds > 0 && (dataAge < 0 || dataAge > maxAgeMilliseconds)) {
						// set status used by other processes to check if
						// installed playlist is the latest one
						setStatus(PlaylistStatus.STALE);
					} else {
						// Reached only for a complete, recent read, so a STALE result never hands
						// back a playlist.
						playlist = loader.getPlaylist(this);
						// set status used by other processes to check if
						// installed playlist is the latest one
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					// A cancelled read matches neither branch, so status stays LOADING until
					// onHandleIntent writes CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Listed before IOException because it is a subclass; the missing-file case thus
				// gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Any ContextWrapper can call this, with or without a running service; no stored key yields
	 * UNKNOWN, and the stored text must match a PlaylistStatus constant or Enum.valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.teldelor.RaiApp.Audio68462.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	/**
	 * Installs a playlist for later EXPAND or SAVE requests without touching the stored status.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio68462_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes through a fresh PlaylistStore placed in loader. An invalid argument (null playlist,
	 * null or empty filename) or an IOException falls to the ERROR_SAVING tail with an ERROR
	 * broadcast; only a completed save yields SAVED and PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast saved action
				Intent i = new Intent();
				i.setAction("com.teldelor.RaiApp.Audio68462.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
				// Skips the error tail, which serves both the rejected-argument and IOException
				// paths.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Field first, then the stored copy; commit finishes the write before returning, so the stored
	 * value is updated by the time the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// save returned status to shared prefs
		SharedPreferences prefs = getSharedPreferences("com.teldelor.RaiApp.Audio68462.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
			
		}
	}
	
	/**
	 * Callers set the status before this, because the STATUS extra reads the field; null filename
	 * or playlist ID are simply left out, so receivers see them as absent extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.teldelor.RaiApp.Audio68462.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}
	/**
	 * Read the stored status rather than the field, so any component can ask without a reference
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // if loader is busy, cancel it... but don't cancel if it's saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	// Only a store still pending or running is flagged; onHandleIntent later detects it
        	// through isCancelled().
        	loader.state = TaskState.CANCELLED;
        }
        // if expander is busy, cancel it
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one queued intent at a time, so requests never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.teldelor.RaiApp.Audio68462.PlaylistManager.action.LOAD".equals(action)) {
            	// Stored first, so the busy helpers report LOADING even if the filename check
            	// below fails.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME");
            	// defaults to one day
            	long maxAgeMilliseconds = intent.getLongExtra("com.teldelor.RaiApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	// A null or empty filename ends through ERROR rather than NOT_LOADED; the filename
            	// extra is added only if it was non-null.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            	// Any of the three cancel signals wins over the load's own outcome, including a
            	// FRESH read that finished just as CANCEL arrived.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	if (playlist != null) {
            		// broadcast loaded action
            		if (playlist != null) {
	            		Intent i = new Intent();
	            		i.setAction("com.teldelor.RaiApp.Audio68462.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            		i.addCategory(Intent.CATEGORY_DEFAULT);
	            		// Only a successful, non-stale load replaces the shared playlist; other
	            		// outcomes keep the old one.
	            		Audio68462_PlaylistManager.currentPlaylist = playlist;
	            		i.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
	            		sendBroadcast(i);
            		}
            	} else {
            		// broadcast not loaded action
            		Intent i = new Intent();
            		i.setAction("com.teldelor.RaiApp.Audio68462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            		i.addCategory(Intent.CATEGORY_DEFAULT);
            		// The status sent is STALE or NOT_FOUND, or ERROR_LOADING after an IOException
            		// or a read that reported an error without throwing.
            		i.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.STATUS", status.name());
            		i.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
            		sendBroadcast(i);
            	}
            } else if ("com.teldelor.RaiApp.Audio68462.PlaylistManager.action.EXPAND".equals(action)) {
            	// Stored before the playlist check, so the no-playlist path shows EXPANDING before
            	// it becomes ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlistToExpand = Audio68462_PlaylistManager.getCurrentPlaylist();
            	Playlist expandedPlaylist = null;
            	String playlistId = null;
            	int trackFileUrisResId = 0;
				int trackTitlesResId = 0;
				int trackDescriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = "";
				boolean saveAfterExpanding = false;
            	if (playlistToExpand != null) {
            		playlistId = playlistToExpand.getId();
            		// Missing extras leave an ID of 0, and Resources.getStringArray throws
            		// NotFoundException for an ID that does not exist, so all four arrays must be
            		// supplied.
            		trackFileUrisResId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILES_RES_ID", 0);
            		trackTitlesResId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.TITLES_RES_ID", 0);
            		trackDescriptionsResId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		trackTypesResId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		filename = intent.getStringExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME");
            		// Only an empty filename blocks the flag here; a null one passes, and
            		// savePlaylist later answers it with ERROR_SAVING.
            		saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.teldelor.RaiApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	}
            	// A CANCEL seen before this point stops the request before any expander is
            	// created.
            	if (playlistToExpand != null && cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistToExpand.getId());
            		return;
            	} else if (playlistToExpand != null) {
            		Resources resources = getResources();
            		if (resources != null) {
            			// The id and name are fixed here; description, category and image are
            			// copied from the current playlist, and entries come from the four
            			// resource arrays.
            			expander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getName());
            			if (expander != null) {
            				String fileUris[] = resources.getStringArray(trackFileUrisResId);
            				String titles[] = resources.getStringArray(trackTitlesResId);
            				String descriptions[] = resources.getStringArray(trackDescriptionsResId);
            				String trackTypes[] = resources.getStringArray(trackTypesResId);
            				expandedPlaylist = expander
            						.setDescription(playlistToExpand.getDescription())
            						.setCategory(playlistToExpand.getCategory())
            						.setImage(playlistToExpand.getImage())
            						.setEntries(fileUris, titles, descriptions, trackTypes)
            						.expand();
            			}
            		}
            	}
            	// Tested after expand because CANCEL, on the main thread, can call
            	// expander.cancel() while expand is in progress.
            	if (playlistToExpand != null && expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	
            	// Without a current playlist, expandedPlaylist stays null and this reaches
            	// ERROR_EXPANDING with a null playlist ID.
            	if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		if (expandedPlaylist != null) {
	            		// broadcast expanded action
	            		Intent i = new Intent();
	            		i.setAction("com.teldelor.RaiApp.Audio68462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            		i.addCategory(Intent.CATEGORY_DEFAULT);
	            		// Installed before the broadcast so receivers reading getCurrentPlaylist
	            		// get the expanded version.
	            		Audio68462_PlaylistManager.currentPlaylist = expandedPlaylist;
	            		i.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
	            		sendBroadcast(i);
            		}
            		if (saveAfterExpanding) {
            			// Runs after PLAYLIST_EXPANDED, so a successful chain stores EXPANDED,
            			// SAVING, then SAVED.
            			savePlaylist(expandedPlaylist, filename);
            		}
            	} else {
            		// broadcast error action
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if ("com.teldelor.RaiApp.Audio68462.PlaylistManager.action.SAVE".equals(action)) {
            	// request to save installed playlist to disk
            	setStatus(PlaylistStatus.SAVING);
            	// savePlaylist stores SAVING again when its checks pass; this earlier write also
            	// covers a null playlist or filename, which goes straight to ERROR_SAVING.
            	savePlaylist(Audio68462_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME"));
            } else if ("com.teldelor.RaiApp.Audio68462.PlaylistManager.action.CANCEL".equals(action)) {
            	// does nothing.... cancel request must be sent with startservice and processed in onstartcommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Handled here on the main thread before queueing, so a CANCEL takes effect without
		// waiting behind the request in progress.
		if (intent != null && "com.teldelor.RaiApp.Audio68462.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = TaskState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
			// The running onHandleIntent keeps going until it returns, then reports
			// CANCELLED_LOADING or CANCELLED_EXPANDING from the flags set above.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
