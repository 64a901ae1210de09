/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the resulting playlist in a static field that later expand and save requests, and other
 * code through getSharedPlaylist, read. Each step writes its PlaylistStatus both to a field and to
 * SharedPreferences, so the static status helpers can query progress from any component without a
 * service reference. Outcomes go out as local broadcasts carrying the filename, playlist id or
 * status name. An expand works on whatever the shared playlist holds, so a load or
 * setSharedPlaylist must come first, and cancel intents are caught in onStartCommand on the main
 * thread instead of waiting in the queue.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Calvitro.DJMAAFKANLAHOFFLINE.Playlist.PlaylistExpander;
import com.Calvitro.DJMAAFKANLAHOFFLINE.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio380130_PlaylistManager extends IntentService
{
	/**
	 * Replaced by a successful load or expand and read by expand and save; being static, it keeps
	 * its value after this service instance is destroyed.
	 */
	static private Playlist sharedPlaylist;
	/**
	 * Last value given to setStatus; broadcasts report it as EXTRA_STATUS, and onDestroy reads it
	 * from the main thread while the worker writes it, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and not reset, so it stays true for the rest
	 * of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Current load or save job, kept in a field like the expander below so onStartCommand and
	 * onDestroy on the main thread can cancel it while the worker is inside it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Reads the status that setStatus stored in the same preferences file, returning UNKNOWN when
	 * nothing has been stored; a stored name that is not a PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// An expansion also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	/**
	 * Lets callers seed the playlist that the next expand or save request will use.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	/**
	 * Same text as the preferences file name plus a trailing dot; the intent extras use
	 * EXTRA_PREFIX instead.
	 */
	public static String getPrefix()
	{
		return "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.";
	}

	public Audio380130_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio380130_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so this load accepts a playlist file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio380130_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Dispatches on the action; the cancel action needs no work here because onStartCommand has
	 * already handled it.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so a missing filename passes
				// through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = null;
					{
						playlist = loadPlaylist(filename, maxAgeMillisecs);
					}
					// The loader or expander may have been cancelled from onStartCommand while
					// loadPlaylist ran; a cancelled expander left from an earlier expand in this
					// instance also counts, and any returned playlist is then dropped.
					if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast so receivers
							// that call getSharedPlaylist see the new one.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist held from an earlier load or setSharedPlaylist; with none,
				// only ERROR_EXPANDING without ids is broadcast.
				final Playlist playlist = sharedPlaylist;
				if (playlist != null)
				{
					final String originalPlaylistId = playlist.id;
					// Absent ids default to 0; getStringArray throws Resources.NotFoundException
					// for an id that names no string array.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still lets save be true here; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
						}
						else if (playlist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// Stored in the field before addTracks and build run, so a cancel
								// on the main thread can reach it mid-expansion; it takes the
								// source playlist's id, title, folder, source, author and
								// description.
								expander = new PlaylistExpander(playlist.id, playlist.title);
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.folder = playlist.folder;
									expander.source = playlist.source;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					
					// Checked after build so a cancel that arrived during expansion discards the
					// result and reports the original id.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the shared playlist is swapped before the broadcast
							// goes out.
							sharedPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving here moves the status on from EXPANDED to SAVING and then SAVED
						// or ERROR_SAVING, and the saved broadcast follows the expanded one.
						if (save)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no shared playlist or an empty filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy instead of waiting behind it; the loader is cancelled by
		// setting its state directly, and the cancel intent still goes to super and is queued.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
		// the service lifecycle calls onCreate first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish
		if (status != PlaylistStatus.SAVING)
		if (loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// This check does not depend on status, so a pending or running expansion is cancelled
		// even during a save.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Replaces the loader field and returns null on cancel, error, stale file or missing file,
	 * leaving the reason in status; a cancel without error keeps status LOADING for onHandleIntent
	 * to overwrite.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try	 
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError())
				{
					if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// With maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now, the age
				// exceeds the limit and the result is STALE; a timestamp later than now gives a
				// negative age, also STALE, and a limit of 0 or less skips the check.
				final long playlistAge = now - loader.timestamp;
				if (maxAgeMillisecs > 0L
				&& (playlistAge < 0L || playlistAge > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the load before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// Caught before the general IOException because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, so onStartCommand can still mark
	 * it cancelled while onDestroy leaves it alone during SAVING; a null playlist, null or empty
	 * filename, or IOException ends in ERROR_SAVING with an error broadcast naming the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so once this returns readStatus in any component sees the new
	 * value; the preferences file name has to match the one in readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the status first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * ACTION_LOAD is private, so other classes build load requests through createLoadIntent; the
	 * other actions are public.
	 */
	final static private String ACTION_LOAD = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.action.LOAD";
	final static public String ACTION_EXPAND = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.action.EXPAND";
	final static public String ACTION_SAVE = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.action.SAVE";
	final static public String ACTION_CANCEL = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.action.CANCEL";

	/**
	 * These keys serve both on request intents and on outgoing broadcasts.
	 */
	final static public String EXTRA_PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.";
	final static public String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	final static public String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final static public String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	final static public String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	final static public String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	final static public String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	final static public String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	final static public String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	final static public String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Sent only through LocalBroadcastManager, so they reach receivers registered with it in this
	 * process.
	 */
	final static public String BROADCAST_PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.broadcast.";
	final static public String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	final static public String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	final static public String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	final static public String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	final static public String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
}
