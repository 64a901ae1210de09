/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the status field and in private shared preferences, so static helpers such as getStatus can read
 * progress without a service instance. A playlist that loads or expands successfully is kept in
 * the static currentPlaylist, which later expand and save requests read. Cancel requests are acted
 * on in onStartCommand on the main thread. There they set flags and cancel the active loader or
 * expander, which the worker thread then checks.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio380133_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcast names are built from PACKAGE_PREFIX while extra keys use EXTRA_PREFIX,
	 * so senders and receivers must use these constants rather than rebuilding the strings.
	 */
	private final static String PACKAGE_PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.";
	private final static String PREFS_NAME = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager";
	
	public final static String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	
	public final static String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private final static String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance. It is set before the loaded or expanded
	 * broadcast goes out, so a receiver calling getCurrentPlaylist sees the new playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Only ever set to true, in onStartCommand, so once set it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast below has a
	 * broadcaster.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio380133_PlaylistManager() {
		// IntentService uses this name for its worker thread. The initial UNKNOWN is held in
		// memory only, and nothing reaches preferences until setStatus runs.
		super("Audio380133_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails at once with ERROR_LOADING. broadcastError
				// omits the filename when it is null.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation from onStartCommand, the loader or an expander wins over any
					// result, so a cancel error goes out even when p was loaded.
					if (cancelled || 
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the header read stopped on cancel.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist a previous load, expand or
				// setCurrentPlaylist left. With none, it fails with ERROR_EXPANDING and an error
				// broadcast carrying no ids.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final Playlist origPlaylist = playlist;
					final String origPlaylistId = playlist.id;
					// A missing resource id defaults to 0. getStringArray throws
					// Resources.NotFoundException for an id that names no string-array resource,
					// so callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);	
					// Saving needs a non-empty filename and the flag. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = getPlaylistWithExpandedTracks(
									origPlaylist,
									origPlaylistId,
									filesResId, 
									titlesResId, 
									descriptionsResId, 
									trackTypesResId);
					// Only the expander's own cancel state is checked here; the cancelled flag is
					// checked at the start of getPlaylistWithExpandedTracks.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(origPlaylist);
						if (expanded != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(
									expanded, 
									filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; a null playlist or filename makes
				// savePlaylist report ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * @param context The context
	 * @param filename The file to load
	 * @return An {@link Intent} for loading a playlist
	 */
	final static Intent createLoadIntent(
			final Context context,
			final String filename) {
		// A maximum age of 0 turns off the staleness test in loadPlaylist, so a saved playlist is
		// accepted whatever its timestamp.
		final Intent i = new Intent(
				ACTION_LOAD, null,
				context, Audio380133_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is loading or saving is marked cancelled, except while status is SAVING,
		// so a running save can finish. A pending or running expander is cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& ((loader != null) 
						&& (loader.isLoading() 
								|| loader.isSaving()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (((expander != null) 
				&& (expander.isPending() 
						|| expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before IntentService queues the intent, so a
		// cancel takes effect while an earlier request is still running on the worker thread. The
		// cancel intent is still passed to super and later reaches onHandleIntent, which does
		// nothing with it.
		if ((intent != null) 
				&& ACTION_CANCEL.equals(intent.getAction())) {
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
	
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes before returning, so getStatus called after setStatus returns sees the new
		// name.
		final SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(
			final ContextWrapper context) {
		// With no stored status the result is UNKNOWN. Stored values are the enum names written by
		// setStatus, which valueOf turns back into constants.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				s = PlaylistStatus.valueOf(
						prefs.getString(
								PREF_STATUS, 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}
	
	static boolean isLoadingOrExpanding(
			final ContextWrapper context) {
		// These helpers read the persisted status, not the field, so any component with a context
		// can query it without the service instance.
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(
			final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(
			final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	private void broadcastError(
			final String filename,
			final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever status holds at this moment, so callers set the status
		// first. Filename and playlist id are added only when non-null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	private void savePlaylist(
			final Playlist playlist,
			final String filename) {
		if ((playlist == null)
				|| (filename == null)
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand and onDestroy can reach the loader during the
			// save.
			loader = new Playlist.PlaylistLoader(playlist); 
			if (loader != null) {
				try {
					loader.save(this, filename);
					// On success the status moves from SAVING to SAVED and a saved broadcast
					// carries the filename. An IOException sets ERROR_SAVING and sends an error
					// broadcast instead.
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private Playlist loadPlaylist(
			final String filename,
			final long maxAge) {
		Playlist p = null;
		// A new loader replaces any earlier one, so a cancel reaches the current load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the load, so the time spent loading does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A load that is cancelled without an error leaves the status at LOADING and
				// returns null.
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAge 86400000 and a timestamp two days old, age is
					// 172800000, which exceeds maxAge, so the result is STALE. A timestamp in the
					// future gives a negative age, also STALE. With maxAge 0 the test is skipped.
					final long age = now - (loader.timestamp);
					if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its clause must come
				// first. A missing file gives NOT_FOUND, while other read failures give
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private Playlist getPlaylistWithExpandedTracks(
			final Playlist origPlaylist,
			final String origPlaylistId,
			final int filesResId,
			final int titlesResId,
			final int descriptionsResId,
			final int trackTypesResId) {
		Playlist p = null;
		// A cancel before expansion starts sets CANCELLED_EXPANDING, broadcasts it here and
		// returns null without touching resources.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, origPlaylistId);
		} else if (origPlaylist != null) {
			final Resources resources = getResources();
			if (resources != null) {
				// Stored in the field so a cancel can reach it. The expander keeps the original id
				// and title and copies description, folder, author and source, and tracks come
				// from the four string arrays.
				expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
				if (expander != null) {
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.description = origPlaylist.description;
					expander.folder = origPlaylist.folder;
					expander.author = origPlaylist.author;
					expander.source = origPlaylist.source;
					p = expander
							.addTracks(
									files,
									titles,
									descriptions,
									trackTypes)
							.build();
				}
			}
		}
		return p;
	}
	
	
}
