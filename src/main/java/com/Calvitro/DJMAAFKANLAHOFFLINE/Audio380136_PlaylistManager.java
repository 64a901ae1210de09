/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The last loaded or expanded playlist is kept in a
 * static field, which save and expand read. Each step's status is written both to a field and to
 * shared preferences, so the static query methods can read it from any component without a service
 * instance. A cancel request is handled on the main thread in onStartCommand: it sets volatile
 * flags on the running loader or expander, and the worker checks them once its step returns.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio380136_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.";
	
	// actions
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	/**
	 * Package-visible so other classes can send it. It takes effect in onStartCommand, not through
	 * the worker queue.
	 */
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// extras
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
	private static final String EXTRA_PLAYLIST_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus constant name, which receivers can turn back into the enum with
	 * valueOf.
	 */
	static final String EXTRA_STATUS = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS";
    
	// broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	
	/**
	 * Static, so it outlives each service instance between requests. Expand and save read it
	 * rather than taking a playlist in their intents.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the last value setStatus persisted. It is volatile because onDestroy reads it on the
	 * main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker after a load or expand
	 * returns.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile so the main thread sees, and can cancel, whichever loader or expander the worker
	 * created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	
	public Audio380136_PlaylistManager() {
		super(Audio380136_PlaylistManager.class.getSimpleName());
	}

    /**
     * Builds an intent for the Load action with the given playlist file and
     * no maximum age.
     *
     * @see IntentService
     */
	static Intent createLoadIntent(Context context, String playlistFilename) {
	    // A max age of 0 turns the staleness check off, because isStale needs a positive max age.
	    // Without this extra, onHandleIntent would default to one day.
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio380136_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, playlistFilename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}
	
	
	/**
	 * Returns the playlist only when it loaded without error or cancellation and is not stale. In
	 * every other case it returns null with the status explaining why. On success it also passes
	 * the playlist to AudioService before onHandleIntent broadcasts it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before loading, so the time spent loading is not counted in the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (loader.isCancelled() || loader.hasError()) {
					// Returns null, with status ERROR_LOADING on an error and otherwise still
					// LOADING. onHandleIntent then reports the outcome as cancelled or not loaded.
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Age runs from the file's timestamp to "now", which is read before loading. A
				// negative age also counts as stale. For example, with maxAge 86,400,000 (one
				// day), an age of 90,000,000 is stale and an age of 3,600,000 is not.
				long playlistAge = now - loader.timestamp;
				boolean isStale = (maxAgeMillisecs > 0)
						&& ( playlistAge < 0 || playlistAge > maxAgeMillisecs);
				if (isStale) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// The playlist is only built after the age check passes. A stale file never
				// becomes the current playlist.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	    return playlist;
	}
	
	
	/**
	 * Gets the current status of the playlist manager as stored in the
	 * shared preferences.
	 * @return current status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// Reads the value written by setStatus. It returns UNKNOWN if nothing has been stored yet,
		// for example before the first request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match the ones used in setStatus, or
		// readers will always see UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Wraps the playlist in a loader to write it out. On success it broadcasts PLAYLIST_SAVED with
	 * the filename. A null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a cancel that arrives now targets this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	
	/**
	 * commit writes synchronously, so the new status can already be read through getStatus when
	 * the following broadcast goes out.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Broadcasts the given error along with the current status
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		// Sends the status current at call time, so callers set the error status before calling
		// this.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * The three predicates below read the persisted status, so callers need only a context, not
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/*
	 * Intent Service
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager. IntentService calls onCreate before any
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// A loader is left alone during a save, so a write in progress is not marked cancelled.
		// The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day if the extra is missing, for example 86,400,000 ms;
				// createLoadIntent sets 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
				// whatever loadPlaylist returned.
				if (cancelled || (loader != null && loader.isCancelled() )
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					// The status extra tells receivers the reason, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs an earlier successful load, because it starts from
				// currentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check, since "".equals(null) is false. In that
				// case savePlaylist later sets ERROR_SAVING.
				final boolean saveAfterExpanding = 	((!"".equals(playlistFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The new expander gets the loaded playlist's id, title, author,
						// description, folder and source. Tracks come from four parallel string
						// arrays named by the resource IDs in the intent.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypesStr = res.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.description  = playlist.description;
							expander.folder  = playlist.folder;
							expander.source = playlist.source;
							expandedPlaylist = expander.addTracks(files, titles, descriptions,
									trackTypesStr).build();
						}
					}
				}
				// As with loading, a cancelled expander wins over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers that call getCurrentPlaylist get
						// the expanded playlist.
						currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					// Saving starts only after the EXPANDED broadcast, and it moves the status on
					// to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever load or expand last stored in currentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand

			}
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
	 * reaches the busy worker at once instead of waiting behind earlier intents. The cancel intent
	 * is still passed to super, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel anything in progress
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
