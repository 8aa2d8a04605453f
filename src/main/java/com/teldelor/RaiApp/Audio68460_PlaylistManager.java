/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome as a broadcast whose action carries the Audio68460 prefix. Each step
 * records a PlaylistStatus both in the status field and in a private SharedPreferences file, and
 * the static readStatus and is* helpers read that file back, so callers can poll without a
 * reference to the service. The static currentPlaylist ties the requests together: LOAD and EXPAND
 * replace it on success, while EXPAND and SAVE read it, so an EXPAND or SAVE needs a prior LOAD or
 * setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, where it flags
 * the busy PlaylistStore or PlaylistExpander and stops the service.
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
 * There is no lock in this class; the volatile fields are the only link between the main thread,
 * where onStartCommand and onDestroy run, and the worker thread that runs onHandleIntent.
 */
public class Audio68460_PlaylistManager extends IntentService {
	
	/**
	 * Holds the PlaylistStore of the latest load or save, so a CANCEL or onDestroy on the main
	 * thread can reach the one the worker is using.
	 */
	private volatile PlaylistStore loader;
	/**
	 * Set only by EXPAND and kept afterwards, so the cancellation check after a later LOAD still
	 * sees this expander's state.
	 */
	private volatile PlaylistExpander expander;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio68460_PlaylistManager() {
        super("Audio68460_PlaylistManager");
    }
    
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared on this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and is shared with any code in the process that
	 * calls getCurrentPlaylist or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send its name,
	 * and onDestroy reads it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns null unless the file was read in full and is no older than maxAgeMilliseconds; a
	 * value of zero or less turns the age check off. A failed read sets ERROR_LOADING; a cancelled
	 * one leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.loader = new PlaylistStore();
		if (loader != null) {
			try {
				// Captured before load, so time spent reading the file does not count toward its
				// age.
				long nowMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// only if reading was not interrupted and there were no
					// exceptions
					long dataAge = nowMilliseconds - loader.timestamp;
					// With the default 86400000 ms and a file stamped 90000000 ms before the
					// request, dataAge is 90000000, above the limit, so the result is STALE and
					// null; a stamp later than now gives a negative age and is also STALE.
					if (maxAgeMilliseconds > 0 && (dataAge < 0 || dataAge > maxAgeMilliseconds)) {
						// set status used by other processes to check if
						// installed playlist is the latest one
						setStatus(PlaylistStatus.STALE);
					} else {
						// getPlaylist is reached only on this branch, so a stale file is never
						// returned.
						playlist = loader.getPlaylist(this);
						// set status used by other processes to check if
						// installed playlist is the latest one
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					// Only a failed read reaches here; a cancelled read skips both branches, keeps
					// playlist null, and onHandleIntent then reports CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Works through any ContextWrapper, even while the service is not running, and gives UNKNOWN
	 * when nothing is stored; the stored string must be a PlaylistStatus constant name because
	 * Enum.valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.teldelor.RaiApp.Audio68460.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	/**
	 * Installs a playlist for EXPAND or SAVE without a LOAD request; the persisted status is not
	 * changed.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio68460_PlaylistManager.currentPlaylist = playlist;
	}
	/**
	 * Writes through a new PlaylistStore kept in loader, so onDestroy and CANCEL can reach it. A
	 * null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * ERROR broadcast carrying the filename; success ends in SAVED and PLAYLIST_SAVED.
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
				i.setAction("com.teldelor.RaiApp.Audio68460.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
				// Returning here keeps the shared error tail below for the invalid-argument and
				// IOException paths only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * The field is updated first, then the name is stored under STATUS; commit writes
	 * synchronously before returning, unlike apply.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// save returned status to shared prefs
		SharedPreferences prefs = getSharedPreferences("com.teldelor.RaiApp.Audio68460.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
			
		}
	}
	
	/**
	 * The STATUS extra is taken from the status field, so callers set the status before calling
	 * this; filename and playlist ID are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.teldelor.RaiApp.Audio68460.PlaylistManager.broadcast.ERROR");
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
	 * These helpers compare the persisted status, not the field, so they answer from any component
	 * that has a ContextWrapper.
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
        	// Setting state directly is how a PlaylistStore is cancelled here; onHandleIntent
        	// later sees it through isCancelled().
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
        // IntentService calls this on its single worker thread with one queued intent at a time,
        // so LOAD, EXPAND and SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.teldelor.RaiApp.Audio68460.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is stored before any check, so isLoadingOrExpanding reports busy for the
            	// whole request, including the early error exit.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME");
            	// defaults to one day
            	long maxAgeMilliseconds = intent.getLongExtra("com.teldelor.RaiApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	// A missing or empty filename is reported through ERROR, not NOT_LOADED, with the
            	// filename extra only when it was non-null.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            	// Checked after loadPlaylist returns, so a CANCEL during the read overrides
            	// whatever status loading set; an expander cancelled by an earlier EXPAND also
            	// trips this check.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	if (playlist != null) {
            		// broadcast loaded action
            		if (playlist != null) {
	            		Intent i = new Intent();
	            		i.setAction("com.teldelor.RaiApp.Audio68460.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            		i.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The shared playlist is replaced only after a fresh, complete read; a
	            		// stale or failed load leaves the previous one in place.
	            		Audio68460_PlaylistManager.currentPlaylist = playlist;
	            		i.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
	            		sendBroadcast(i);
            		}
            	} else {
            		// broadcast not loaded action
            		Intent i = new Intent();
            		i.setAction("com.teldelor.RaiApp.Audio68460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            		i.addCategory(Intent.CATEGORY_DEFAULT);
            		// The status sent is STALE, NOT_FOUND or ERROR_LOADING.
            		i.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.STATUS", status.name());
            		i.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME", filename);
            		sendBroadcast(i);
            	}
            } else if ("com.teldelor.RaiApp.Audio68460.PlaylistManager.action.EXPAND".equals(action)) {
            	// EXPANDING is stored before the current playlist is checked, so even the
            	// no-playlist path passes through it before ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlistToExpand = Audio68460_PlaylistManager.getCurrentPlaylist();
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
            		// Each ID defaults to 0 when its extra is missing, and
            		// Resources.getStringArray throws NotFoundException for an ID that does not
            		// exist, so callers supply all four arrays.
            		trackFileUrisResId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILES_RES_ID", 0);
            		trackTitlesResId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.TITLES_RES_ID", 0);
            		trackDescriptionsResId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		trackTypesResId = intent.getIntExtra("com.teldelor.RaiApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		filename = intent.getStringExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME");
            		// A null filename is not equal to an empty string, so it can still turn this
            		// flag on; savePlaylist then rejects it with ERROR_SAVING.
            		saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.teldelor.RaiApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	}
            	// A CANCEL already seen before expansion ends the request without building an
            	// expander.
            	if (playlistToExpand != null && cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistToExpand.getId());
            		return;
            	} else if (playlistToExpand != null) {
            		Resources resources = getResources();
            		if (resources != null) {
            			// The expander takes the id and name here, then description, category and
            			// image from the current playlist, and its entries from the four resource
            			// arrays.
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
            	// Checked after expand returns because a CANCEL on the main thread calls
            	// expander.cancel() while expand runs.
            	if (playlistToExpand != null && expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	
            	// A null result without cancellation, including when no current playlist existed,
            	// ends as ERROR_EXPANDING with a playlist ID that may be null.
            	if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		if (expandedPlaylist != null) {
	            		// broadcast expanded action
	            		Intent i = new Intent();
	            		i.setAction("com.teldelor.RaiApp.Audio68460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            		i.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The expanded playlist replaces the shared one before the broadcast, so a
	            		// receiver that calls getCurrentPlaylist gets it.
	            		Audio68460_PlaylistManager.currentPlaylist = expandedPlaylist;
	            		i.putExtra("com.teldelor.RaiApp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
	            		sendBroadcast(i);
            		}
            		if (saveAfterExpanding) {
            			// Saving runs after PLAYLIST_EXPANDED is sent, so the status moves from
            			// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
            			savePlaylist(expandedPlaylist, filename);
            		}
            	} else {
            		// broadcast error action
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if ("com.teldelor.RaiApp.Audio68460.PlaylistManager.action.SAVE".equals(action)) {
            	// request to save installed playlist to disk
            	setStatus(PlaylistStatus.SAVING);
            	// SAVING is also stored inside savePlaylist; this earlier write covers a null
            	// current playlist or filename, which savePlaylist turns straight into
            	// ERROR_SAVING.
            	savePlaylist(Audio68460_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.teldelor.RaiApp.PlaylistManager.extra.FILENAME"));
            } else if ("com.teldelor.RaiApp.Audio68460.PlaylistManager.action.CANCEL".equals(action)) {
            	// does nothing.... cancel request must be sent with startservice and processed in onstartcommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while onHandleIntent is still busy with an earlier request.
		if (intent != null && "com.teldelor.RaiApp.Audio68460.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = TaskState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
			// The worker keeps running until the current onHandleIntent returns; the flags set
			// above make it report CANCELLED_LOADING or CANCELLED_EXPANDING.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
