package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.Calvitro.DJMAAFKANLAHOFFLINE.Playlist.PlaylistExpander;
import com.Calvitro.DJMAAFKANLAHOFFLINE.Playlist.PlaylistLoader;
import com.Calvitro.DJMAAFKANLAHOFFLINE.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlist files.
 */
public class Audio380126_PlaylistManager extends IntentService {

	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, so it
	 * needs to be volatile.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by onStartCommand on the main thread and read on the worker thread. Nothing here clears
	 * it, so later LOAD or EXPAND intents handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives this service instance. IntentService stops itself when its
	 * queue empties, and a later EXPAND or SAVE runs in a new instance that still needs it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates the service, naming its worker thread.
	 */
	public Audio380126_PlaylistManager() {
		super("Audio380126_PlaylistManager");
		// This sets memory only; the persisted status is unchanged until setStatus runs.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Constructs an Intent for loading the playlist at the specified filename.
	 * 
	 * @param context the calling context
	 * @param filename the path of the playlist file
	 * @return an Intent with the filename and an allowed age of zero
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio380126_PlaylistManager.class);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", filename);
		// Zero turns off the age check in loadPlaylist. An intent without this extra gets the
		// one-day default in onHandleIntent instead.
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // force reload
		return intent;
	}

	/**
	 * Loads or reloads the playlist from the specified filename.
	 * 
	 * @param filename the path of the playlist file
	 * @param maxAgeMillisecs the maximum allowed age for a playlist file.
	 *                        If the playlist file's last modified time is
	 *                        older than the specified number of milliseconds, the playlist will
	 *                        not be loaded.
	 * @return a Playlist extracted from the file, or null if anything goes wrong
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Load or reload the playlist.
		loader = new PlaylistLoader();
		if (loader != null) {				
			try {
				// Taken before loading so the time spent reading the file does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel no status is set here, so it stays LOADING and null is returned. A loader
				// error sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					// Example: with the one-day limit of 86400000, a file modified 25 hours ago
					// has an age of 90000000 and is STALE.
					long age = now - loader.timestamp;
					// A negative age, meaning a modified time in the future, also counts as stale.
					// A limit of zero or less skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Playlist file is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist file contents are acceptable.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

				        // Update the list of playlists in AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This must stay ahead of the IOException catch: FileNotFoundException is a
				// subclass, so the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;		
	}
	
	/**
	 * Gets the status used by the playlist reader.
	 * 
	 * @param wrapper the context wrapper being driven from
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and key must match those in setStatus.
		SharedPreferences settings = wrapper.getSharedPreferences("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String prefStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a constant name,
			// for example after a constant is renamed.
			status = PlaylistStatus.valueOf(prefStatus);
		}
		return status;
	}
	
	/**
	 * Gets the prefix used for actions and broadcasts by the util.
	 * 
	 * @return the prefix
	 */
	public static String getActionPrefix() {
		// Ends with a dot; actions and broadcasts append "action.*" or "broadcast.*".
		return "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager.";
	}

	/**
	 * Sets the currently "open" playlist.
	 * 
	 * @param playlist the Playlist instance
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio380126_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Persists the specified playlist in a file.
	 * 
	 * @param playlist the Playlist to be written
	 * @param filename the path of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED and the broadcast happen only when save returned without throwing.
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					
					Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		// One error path covers both bad arguments and an IOException.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads this.status, so the status must be set first.
			broadcastError(filename, null);
		}
	}	
	
	/**
	 * Sets the status and persists it.
	 * 
	 * @param status the PlaylistStatus to store
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted so static checks like isExpanding can read it without a service reference.
		SharedPreferences settings = getSharedPreferences("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit blocks until written. Here it is only called on the worker thread, so the
				// main thread is not stalled.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Broadcasts an Intent with the ERROR status and status parameters
	 * (e.g., filename or path).
	 * 
	 * @param filename the filename
	 * @param playlistId the ID of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
				broadcast.setAction(Audio380126_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS", status.name());
				if (filename != null) {
					broadcast.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", filename);
				}
				if (playlistId != null) {
					broadcast.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.PLAYLIST_ID", playlistId);
				}
		broadcaster.sendBroadcast(broadcast);		
	}

	/**
	 * Gets the most recently expanded/used playlist.
	 * 
	 * @return the Playlist instance
	 */
	static Playlist getCurrentPlaylist() {
		return Audio380126_PlaylistManager.currentPlaylist;
	}

	/**
	 * Checks whether this service is currently expanding a playlist.
	 * 
	 * @param wrapper the context wrapper being driven from
	 * @return true if so, false if not
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean expanding = false;
		// Reads the last persisted value; if the process dies mid-operation, that value stays in
		// place.
		PlaylistStatus status = readStatus(wrapper);
		if (status != null) {
			expanding =	status == PlaylistStatus.EXPANDING;
		} 
		return expanding;
	}

	/**
	 * Checks whether this service is currently loading or expanding a playlist.
	 * 
	 * @param wrapper the context wrapper being driven from
	 * @return true if so, false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean processing = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status != null) {
			processing =  status == PlaylistStatus.LOADING ||
						  status == PlaylistStatus.EXPANDING;
		} 
		return processing;
	}

	/**
	 * Checks whether this service is currently saving or expanding a playlist.
	 * 
	 * @param wrapper the context wrapper being driven from
	 * @return true if so, false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean processing = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status != null) {
			processing =  status == PlaylistStatus.SAVING ||
						  status == PlaylistStatus.EXPANDING;
		} 
		return processing;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// We'll use this to broadcast events to the GUI.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so it can finish on the worker thread.
		if (status != PlaylistStatus.SAVING) {
			// If something else called onDestroy() on this service, halt the load.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				// Cancellation is by state only; the loader has to notice the change itself.
				loader.state = LoaderState.CANCELLED;
			}
		}
		// If something else called onDestroy() on this service, halt the expansion.
		if (expander != null &&
			(expander.isRunning() || expander.isPending())) 
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// The constant is on the left, so a null action simply fails to match.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Load or reload the playlist.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS", 
																 86400000L);
				// An empty filename reports ERROR_LOADING without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist (its references).
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked before the null-playlist test, so a cancelled load reports
					// CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
					if (cancelled
						|| (loader != null && loader.isCancelled()) 
						|| (this.expander != null && this.expander.isCancelled())) 
					{
						// We got cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						
						// We successfully loaded the playlist.
	
						// Broadcast loaded status to the UI.
						if (playlist != null) {
							Intent broadcast = new Intent();
									broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// Save this for future expansions.
									setCurrentPlaylist(playlist);
									broadcast.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", filename);
									broadcast.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// We failed loading the playlist.
						Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// This carries whatever loadPlaylist left: STALE, NOT_FOUND or
								// ERROR_LOADING.
								broadcast.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS", status.name());
								broadcast.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Expand the items previously loaded from the playlist.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Use the "last" Playlist instance.
				final Playlist playlist = getCurrentPlaylist();
				String filename = null;
				String playlistId = null;
				boolean saving = false;
				
				Resources resources = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					// All four ids are needed; getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME");
					// A missing filename still passes this test; savePlaylist then reports
					// ERROR_SAVING.
					saving = !"".equals(filename) && 
							intent.getBooleanExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);	
	
					Playlist newPlaylist = null;
					if (cancelled) {
						// We got cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							// Create a PlaylistExpander and prep with the previously loaded
							// playlist references.
							expander = new PlaylistExpander(playlist.id, playlist.title);		
							if (expander != null) {
								// Populate the expander with the original string metadata,
								// using the specified order of the arrays
								String[] mediaIdList = resources.getStringArray(filesResId);
								String[] trackTitleList= resources.getStringArray(titlesResId);
								String[] descriptionList = resources.getStringArray(descriptionsResId);
								String[] trackTypeList = resources.getStringArray(trackTypesResId);
								
								// Set the expander's properties from those of the parsed playlist.
								expander.description = playlist.description;
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.author = playlist.author;
								
								newPlaylist = expander.addTracks(mediaIdList, 
													 trackTitleList,
													 descriptionList,
													 trackTypeList).build();
							}				
							
						}
					} 
					// Checked after expanding, so a cancel during expansion wins over a built
					// result.
					if (expander != null && expander.isCancelled()) {
						// We got cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Set the status so that subsequent operations can retrieve it.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Only reached on success; on failure the loaded playlist stays current.
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast expanded status to the UI.
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
									broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// Save this for future purposes.
									setCurrentPlaylist(newPlaylist);
									broadcast.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						
						if (saving) {
							// Runs after the EXPANDED broadcast on the same thread, so status goes
							// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						// We failed expanding the playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// We failed expanding the playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Write the expanded playlist to a file to be read in the next session.
				setStatus(PlaylistStatus.SAVING);
				// Saves the last loaded or expanded playlist; if it is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME"));
				
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here on the main thread, because onHandleIntent would only see CANCEL after
			// the queued work finishes.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Setting this will stop a pending service from running or 
				// cause an active one to stop loading/expanding.
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// super still queues the CANCEL intent; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
