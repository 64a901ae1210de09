/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL intents whose extras
 * carry a filename, a maximum age or string-array resource ids. A cancel intent is caught in
 * onStartCommand as soon as it arrives and flags the running loader or expander, which the worker
 * thread then checks. Loading and saving go through a Playlist.PlaylistLoader, while expanding
 * goes through a Playlist.PlaylistExpander that appends resource-array tracks to the current
 * playlist and can then save it. The static current playlist is shared through its getter and
 * setter, and every status change is written to shared preferences so that getStatus and the
 * is-methods can read it from any ContextWrapper.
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

public class Audio380128_PlaylistManager extends IntentService {

	/**
	 * Actions of the outcome broadcasts, sent only through LocalBroadcastManager, so receivers
	 * must register with it and not with the context.
	 */
	public static final String
		PLAYLIST_SAVED_ACTION = getPrefix() + "broadcast.PLAYLIST_SAVED",
		PLAYLIST_LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_EXPANDED_ACTION = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
		ERROR_ACTION = getPrefix() + "broadcast.ERROR";
	
	public static final String
		STATUS_EXTRA = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS",
		FILES_RES_ID_EXTRA = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID",
		TITLES_RES_ID_EXTRA = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID",
		DESCRIPTIONS_RES_ID_EXTRA = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		TRACK_TYPES_RES_ID_EXTRA = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		SAVE_AFTER_EXPANDING_EXTRA = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		FILENAME_EXTRA = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME",
		MAX_AGE_MILLISECS_EXTRA = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS",
		PLAYLIST_ID_EXTRA = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Request actions matched in onHandleIntent, except CANCEL, which acts in onStartCommand.
	 */
	public static final String
		LOAD_ACTION = getPrefix() + "action.LOAD",
		SAVE_ACTION = getPrefix() + "action.SAVE",
		EXPAND_ACTION = getPrefix() + "action.EXPAND",
		CANCEL_ACTION = getPrefix() + "action.CANCEL";
	public Audio380128_PlaylistManager(){
		super("Audio380128_PlaylistManager");
	}

	/**
	 * Last status set by this instance, which broadcastError and onDestroy read; other components
	 * read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives each service instance; a successful load or expand replaces it, and
	 * SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (intent != null){
			String action = intent.getAction();
			// Checked here because onHandleIntent would only see the cancel after the current
			// request had finished.
			if (CANCEL_ACTION.equals(action)){
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				this.stopSelf();
			}
		}
		// Every intent, cancel included, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio380128_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A maximum age of 0 makes loadPlaylist accept a saved file of any age; without this
		// extra, onHandleIntent falls back to one day.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * load that throws nothing leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds){
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		PlaylistStatus newStatus = null;
		// The timestamp is taken before load, so time spent reading does not add to the file's
		// age.
		if (loader != null){
			long now;
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( ! loader.isCancelled() && !loader.hasError()){
					// With the one-day default of 86400000 ms, a file saved two hours earlier has
					// an age of 7200000 and is FRESH; a timestamp later than now gives a negative
					// age and STALE.
					long age = now - loader.timestamp;
					// a non-positive maximum age accepts a saved playlist of any age
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)){
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);

					} else {
						newStatus = PlaylistStatus.STALE;
					}
				} else if ( loader.hasError() ){
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e){
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (newStatus != null){
				setStatus(newStatus);
			}
		}
		return p;
	}

	
	public static String getPrefix(){
		return "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.";
	}
	
	static PlaylistStatus getStatus(ContextWrapper cw){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the prefix without its trailing dot; setStatus must use the
		// same name.
		SharedPreferences prefs = cw.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")){
			// Status is stored as the enum constant's name, and UNKNOWN is returned when nothing
			// has been stored yet.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID){
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it is now, so callers must call setStatus first.
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null){
			broadcast.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistID != null){
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}
	
	static boolean isExpanding(ContextWrapper cw){
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, because an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper cw){
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw){
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A missing extra means one day; createLoadIntent passes 0 instead.
				long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
				Playlist p = null;
				if (filename != null && !"".equals(filename)){
					p = loadPlaylist(filename, maxAgeMilliseconds);
					// Any cancel flag set during the load wins over a playlist that was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null){
						if (p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = p;
							broadcast.putExtra(FILENAME_EXTRA, filename);
							broadcast.putExtra(PLAYLIST_ID_EXTRA, p.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// Covers STALE, NOT_FOUND, ERROR_LOADING, and a cancelled load that left
						// the status at LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(STATUS_EXTRA, status.name());
						broadcast.putExtra(FILENAME_EXTRA, filename);
						broadcaster.sendBroadcast(broadcast);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist existing = currentPlaylist;
				Playlist p = null;
				if (existing != null) {
					String playlistID = existing.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING after the expanded broadcast.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					Resources r = null;
					// A cancel that arrived before this request started skips building, and the
					// cancelled check below reports it again if an expander from an earlier
					// request was cancelled.
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (existing != null){
							r = getResources();
							if (r != null){
								// The new expander copies the existing playlist's id, title and
								// metadata, so the built playlist keeps the same id that the
								// broadcasts report.
								this.expander = new Playlist.PlaylistExpander(existing.id, existing.title);
								if (this.expander != null){
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									this.expander.author = existing.author;
									this.expander.folder = existing.folder;
									this.expander.description = existing.description;
									this.expander.source = existing.source;
									p = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// a cancelled request is also reported as an expanding error when no playlist was built
					if (expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (p != null){
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion; currentPlaylist is
						// replaced with the new one just below.
						AudioService.onPlaylistExpanded(existing);							
						if (p != null){
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcast.putExtra(PLAYLIST_ID_EXTRA, p.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding){
							// Runs after the expanded broadcast, so receivers get EXPANDED first
							// and then SAVED or an error.
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saves the static current playlist, which may be null; savePlaylist turns that
				// into ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)){
				// cancellation is handled in onStartCommand
			}			
		}
	}

	private void savePlaylist(Playlist p, String filename){
		boolean saved = true;
		if (p == null || filename == null || "".equals(filename)){
			saved = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel intent or onDestroy can reach the loader that is
			// saving.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null){
				try {
					loader.save(this, filename);
				} catch (IOException e) {
					saved = false;
					e.printStackTrace();
				}
			}
		}
		if (saved){
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_SAVED_ACTION);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(FILENAME_EXTRA, filename);
			broadcaster.sendBroadcast(broadcast);			
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}
	
	@Override
	public void onDestroy(){
		// While a save is in progress its loader is left running, so onDestroy does not cut the
		// save short.
		if (status != PlaylistStatus.SAVING){
			if (loader != null && (loader.isLoading() || loader.isSaving())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}
}
