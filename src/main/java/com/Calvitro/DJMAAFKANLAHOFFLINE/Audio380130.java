/*
 * Runs a single audio playlist screen. It builds or loads the playlist, shows it in a
 * RecyclerView, and drives playback by binding to AudioService and sending it intents. The
 * playlist either comes straight from resource arrays or, when it is expandable, from
 * Audio380130_PlaylistManager, which runs as a started service and answers through local
 * broadcasts that PlaylistManagerReceiver handles. The playlist field is shared with the service:
 * several paths hand it over with setPlaylist and reset startIndex, and isPlayingThisList decides
 * whether service broadcasts and the controls apply to this screen. onStart binds the service and
 * registers the receivers, and onStop undoes both; shuffle and repeat modes persist in shared
 * preferences, and ringtone actions go through write-settings and storage permission steps before
 * SetRingtoneService starts.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the control buttons and for row clicks and row context menus from
 * PlaylistAdapter; bindAdapter passes this activity as both of the adapter's listeners.
 */
public class Audio380130 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Holds the last usable toolbar swatch given to onToolbarSwatchReady, which also paints the
	 * music controls background with it.
	 */
	private int toolbarColor;

	/**
	 * -1 means the id has not been looked up yet. onCreate fills it from AppInfo, and the share
	 * actions use it to get the app name for their fallback text.
	 */
	int appId = -1;

	/**
	 * The ringtone request kept while permission dialogs or the system settings screen are up.
	 * pendingType holds 1, 2 or 3 as used by requestRingtonePermission, and -1 in either field
	 * means no request is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * Set in onCreate. onStart registers the three receivers with it and onStop unregisters them.
	 */
	private LocalBroadcastManager localBroadcast;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioCacheApi connectionHolder;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast = null;
	/**
	 * These defaults last only until applyTheme runs from onCreate and onToolbarSwatchReady.
	 * Active is used for playback controls and texts, inactive for the shuffle and repeat
	 * indicators in their off state.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound becomes true only once audioConnection is connected, while bindRequested
	 * becomes true as soon as bindService is called. onStop unbinds when either is set, so a bind
	 * that was requested but never connected is also released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * The visibility the blinker gives the current-time label on its next tick; the blinker flips
	 * it each time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is being built, so posted runnables run on the main thread; track
	 * info results use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	private int autoPlayTrack = -1; // Track index requested by the launching intent.
	private boolean autoPlayPending; // Start playing automatically after a fresh start that was not from the notification.

	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	/**
	 * Connection to the cache service. On connect it takes the service from the binder's
	 * reference, marks it bound, and then makes the two file calls in this order. On disconnect it
	 * clears the flag and connectionHolder but leaves audioCacheService as it was.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio380130_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			connectionHolder = null;
		}
	};

	// Checks the cache state of all items in the playlist and updates it where necessary.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * No constructor sets this, so whoever creates the task must assign it before execute.
		 * doInBackground reads all playlist, service and cache state through it.
		 */
		Audio380130 owner;

		/**
		 * Runs off the UI thread. It brings each playlist track's cache entry into line with the
		 * files on disk and with the audio service's play state, and reports whether anything
		 * changed so onPostExecute knows to redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Becomes true when any entry's flag or status is written. It decides whether
			// onPostExecute redraws the list.
			boolean changesFound = false;

			if ((owner.playlist != null) && (owner.audioCacheService != null))
			{
				// Both preferences are read once per run. The first decides whether a saved file
				// still counts; the second gates automatic downloads of queued items.
				boolean keepCached = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isStorageAvailable();

				if (owner.audioService != null)
				{
					// When the service plays another list, serviceTrack is the empty item, so no
					// track here matches it and every PLAYING or STREAMING mark below is treated
					// as stale.
					boolean isSame = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem serviceTrack = isSame ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();

					AudioItem track;
					String url;
					boolean isCurrent;

					// The loop also checks isCancelled, so onStop's cancel ends the scan between
					// tracks instead of after the whole list.
					for (int i = 0; (i < count) && (!isCancelled()); ++i)
					{
						track = owner.playlist.getItem(i);

						if (track != null)
						{
							url = track.uri;

							// isCurrent is true only for the track the service is on right now,
							// and only counts when isSame also holds.
							isCurrent = track.matches(serviceTrack);

							// Tracks the cache service does not know about are skipped by the
							// checks below, but can still get play-state marks further down.
							if (owner.audioCacheService.containsItem(url))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(url);

								if (cacheItem.saved)
								{
									// A saved file counts only when caching is enabled, the entry
									// has a non-empty path, and that path resolved by the cache
									// service exists. For example, with caching turned off a file
									// still on disk is treated as invalid, and the saved flag is
									// cleared.
									boolean fileValid = (keepCached && (owner.audioCacheService != null)
											&& (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(
											owner.audioCacheService.getFilePath(cacheItem.filePath)).exists()));

									if (!fileValid)
									{
										owner.audioCacheService.setItemSavedFlag(url, false);
										changesFound = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// A DOWNLOADED entry not yet flagged saved is promoted to
									// saved if its file is valid; otherwise it is reset to NONE.
									// Either outcome counts as a change.
									boolean fileValid = (keepCached && (owner.audioCacheService != null)
											&& (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(
											owner.audioCacheService.getFilePath(cacheItem.filePath)).exists()));

									if (fileValid)
									{
										owner.audioCacheService.setItemSavedFlag(url, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}

									changesFound = true;
								}

								// The status comes from the cacheItem fetched at the top of this
								// iteration, not from the service after the writes above.
								CacheItem.CacheStatus status = cacheItem.status;

								if (autoDownload && (status == CacheItem.CacheStatus.QUEUED))
								{
									// Only cacheable tracks that are not live streams are queued
									// for download, and only when autoDownload is on.
									if (track.isCacheable() && !track.type.isLiveStream())
										owner.audioCacheService.download(track.uri);
								}
								else if ((status == CacheItem.CacheStatus.PLAYING)
										|| (status == CacheItem.CacheStatus.STREAMING))
								{
									// A PLAYING or STREAMING mark on a track that the service is
									// not on, or on a list the service is not playing, is stale
									// and is reset to STOPPED.
									if ((!isSame) || (!isCurrent))
									{
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
										changesFound = true;
									}
								}
							}

							// Mark the current service track with the player's state.
							if (isSame && isCurrent)
							{
								// A playing track gets STREAMING or PLAYING depending on how the
								// service plays it, and a paused track gets PAUSED. A stopped
								// service leaves the current track's status as it is.
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
									else
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
									changesFound = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
									changesFound = true;
								}
							}
						}
					}
				}
				else
				{
					// No service active, only check the cached files.
					int count = owner.playlist.size();

					// Same saved and DOWNLOADED checks as the branch above, but with no play-state
					// marks, since there is no service to read them from.
					AudioItem track;
					String url;

					for (int i = 0; (i < count) && (!isCancelled()); ++i)
					{
						track = owner.playlist.getItem(i);

						if (track != null)
						{
							url = track.uri;

							if (owner.audioCacheService.containsItem(url))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.saved)
								{
									boolean fileValid = (keepCached && (owner.audioCacheService != null)
											&& (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(
											owner.audioCacheService.getFilePath(cacheItem.filePath)).exists()));

									if (!fileValid)
									{
										owner.audioCacheService.setItemSavedFlag(url, false);
										changesFound = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean fileValid = (keepCached && (owner.audioCacheService != null)
											&& (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(
											owner.audioCacheService.getFilePath(cacheItem.filePath)).exists()));

									if (fileValid)
									{
										owner.audioCacheService.setItemSavedFlag(url, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}

									changesFound = true;
								}
							}
						}
					}
				}
			}

			// Boxed because the untyped AsyncTask passes its result to onPostExecute as an Object.
			return new Boolean(changesFound);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changesFound = (Boolean) result;
			// Runs on the UI thread. The whole list is redrawn only when the run was not cancelled
			// and wrote at least one change.
			if ((!isCancelled()) && (changesFound))
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Receives the two SetRingtoneService result actions registered in onStart; neither branch
	 * changes anything on this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
	 * loadPlaylistFromFile, expandPlaylist and savePlaylistToFile. Each loaded or expanded list is
	 * read from the manager's shared playlist slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced. It is true when the service
				// has no list yet or holds one that isSameAs the list shown so far, which decides
				// below whether the new list is handed to the service.
				boolean isSame = ((audioService != null) &&
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

				// The modes come from preferences, so the loaded list takes the user's current
				// shuffle and repeat choices instead of whatever the file stored.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio380130_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null)
				{
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncPlaylist runs before bindAdapter so that the adapter first draws the
					// list with the service's current index and play state.
					syncPlaylist(playlist);

					bindAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is written back at once through the shared playlist slot,
					// under the same file name that was used to load it.
					savePlaylistToFile();

					if (isSame)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshControls();
					// refreshControls does not start the blink, so a paused service playing this
					// list gets it started here.
					if ((audioService != null) && (isPlayingThisList()))
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the list is rebuilt from the resource arrays;
				// PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING follows later.
				expandPlaylist();
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isSame = ((audioService != null) &&
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Unlike PLAYLIST_LOADED, this branch does not save, since expandPlaylist already
				// asked the manager to save after expanding.
				Playlist sharedPlaylist = Audio380130_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null)
				{
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist); // Preserve current position

					bindAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isSame)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Called whether or not a shared list was present, so the spinner started by
				// expandPlaylist always stops on this reply.
				endRefresh();
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The extra holds a PlaylistStatus name, and valueOf turns it back into the enum.
				// Only ERROR_EXPANDING needs handling, because only an expand started the refresh
				// spinner.
				String status = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						break;

						case ERROR_EXPANDING:
						{
							endRefresh();
						}
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	/**
	 * Receives the service's state, position, text, track and error broadcasts, registered in
	 * onStart. Every branch applies only while the service plays this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only broadcasts about this playlist are of interest.
			if (!isPlayingThisList())
				return;

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED".equals(action))
            {
				String stateString = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.STATE");
                // The state extra carries an AudioService.PlaybackState name, and valueOf turns it
                // back into the enum.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // On stop the seekbar and time reset, the play button shows, and the blink
                    // ends with the time visible again.
                    case Stopped:
						clearProgress();

						updatePlayPauseButtons(false);
						stopBlinking();

						// A title already showing the "no track" text is left as it is; any other
						// title is blanked.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
                            setTrackTitle("");
                        }
                        break;

					// While preparing, the pause button shows and the progress resets to 0:00
					// before the first position broadcast arrives.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

                    // refreshControls reads the duration and position again and schedules
                    // progressUpdater, since a newly playing track can have a new length.
                    case Playing:
						refreshControls();

						updatePlayPauseButtons(true);
						stopBlinking();

                        break;

                    // The paused state is shown by blinking the current-time label through the
                    // blinker.
                    case Paused:
						updatePlayPauseButtons(false);

						startBlinking();

                        break;
                }

				// Every state change redraws the rows so that each row's play-state display
				// follows the service. recyclerView is set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            }
            else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED".equals(action))
            {
				if (seekBar != null)
				{
					// The position is in the same units as the seekbar maximum, which
					// refreshControls takes from the service's duration, and TimeFormatter turns
					// it into the time label.
					int pos = intent.getIntExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
            }
            else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String msg = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.NOW_PLAYING_TEXT");
				// An empty text shows "no track". While the service is stopped and the title shows
				// anything other than "no track", new text is replaced with "", so a stopped
				// player keeps a blank title. For example, a stopped service broadcasting "Song"
				// with the title blank leaves it blank.
				if ((msg == null) || (msg.length() == 0))
				{
                    msg = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) &&
						(audioService.getPlaybackState() ==  AudioService.PlaybackState.Stopped) &&
						((statusText != null) && (!statusText.equals(getString(R.string.no_track)))))
					{
						msg = "";
                    }
                }
                setTrackTitle(msg);
            }
            else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED".equals(action))
            {
                ; // Handled in NOW_PLAYING_TEXT_CHANGED
            }
            else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the track title; a null message leaves the
                // title as it is.
                String msg = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ERROR_MESSAGE");
                if (msg != null)
					setTrackTitle(msg);
            }
        }
    }

	/**
	 * Brings newPlaylist into line with the service before handing it over. If the service's list
	 * neither matches the current list nor isSameAs the new one, the method returns and the
	 * service keeps its list. Otherwise the service's current track becomes the new list's current
	 * index when it can be found, the play state is copied, and the service gets the new list.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Called before the matches and isSameAs comparisons below, whenever the service
				// already holds a list.
				Playlist.prepare();

				boolean isSameList = servicePlaylist.matches(playlist);
				if (!isSameList)
				{
					// A service playing some other list is left alone: this return skips
					// setPlaylist at the end.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Keep the service's current track as the current index.
					int startIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only when it points at the item the service
					// is actually playing. For example, service index 3 with a different item at 3
					// falls through to the search; if the playing item sits at 5 in the new list,
					// startIndex becomes 5.
					if ((startIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(startIndex), audioService.getCurrentItem())))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Looks for the item first by identity, then by its URI, which finds
							// the track even when the new list holds a different object for it.
							startIndex = newPlaylist.indexOf(item);
							if (startIndex == -1)
								startIndex = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							startIndex = -1;
						}
					}
					// A failed search leaves -1, which isValidIndex rejects, so the new list then
					// keeps its own current index.
					if (newPlaylist.isValidIndex(startIndex))
					{
						newPlaylist.setCurrentIndex(startIndex);
					}
				}
				// Copied so that the rows drawn from the new list show whether the service is
				// playing, paused or stopped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no list at all, in which case the new list is
			// handed over unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void bindAdapter()
	{
		// recyclerView is null only before onCreate has found it; nothing is bound then.
		if (recyclerView == null)
			return;

		// The adapter is created once and later given new lists, so scroll state and listeners
		// survive playlist reloads.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio380130));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to saved position
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		// Uses this activity's own preferences, where saveListPosition wrote listIndex; a list
		// with no saved position scrolls to row 0.
		if (pref != null)
		{
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null)
     			layoutManager.scrollToPosition(listIndex);
		}

		// Autoplay waits for both a playlist and a bound service. When either is missing, the
		// flags stay set so that onServiceConnected can act on them.
		if ((playlist != null) && (audioService != null))
		{
			// A track requested by the launching intent is used once: autoPlayTrack goes back to
			// -1 whether or not it played.
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// Plays only when the service is stopped, or is paused on another list. A
				// list already paused in the service is not restarted.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSame)))
					playTrack(autoPlayTrack);
				// Cleared even when playback was refused, so a later rebind or reload does not
				// jump to that track again.
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending autoplay nothing more happens; the flag is already false, so
				// skipping the reset below changes nothing.
				if (!autoPlayPending)
					return;

				// Same test as above. A fresh launch without a requested track starts at track 0
				// unless the service is paused on this same list.
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSame)))
					playTrack(0);
			}
			autoPlayPending = false;
		}
    }

	/**
	 * A named preferences file shared by every screen that opens this name. It holds REPEAT_MODE
	 * and PLAYLIST_MODE, separate from getPreferences, which holds the list position.
	 */
	private SharedPreferences appPreferences()
	{
		return getSharedPreferences("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored name is turned back into the enum, with OFF when nothing is stored; a stored
		// name that is not a RepeatMode constant makes valueOf throw. The fallbacks below are used
		// only when no preferences object comes back.
		SharedPreferences prefs = appPreferences();

		Playlist.RepeatMode repeatMode = (prefs != null) ?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
			null;
		// Falls back first to this list's mode, then the service's, then OFF.
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same pattern as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
		// default.
		SharedPreferences prefs = appPreferences();

		Playlist.ShuffleMode shuffleMode = (prefs != null) ?
			Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
			null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row so that bindAdapter can scroll back to it. NO_POSITION,
	 * which comes back for an empty list or when no row is fully shown, is stored as 0. The play
	 * state and current index are written too, and commit writes before returning.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION)
				topIndex = 0;
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", topIndex);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * The central test for whether the service's state belongs to this screen. It needs a bound
	 * service, a list here, and isSameAs between the two lists.
	 */
	private boolean isPlayingThisList()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * onStop clears the cached seekbar, so it is looked up again here before being reset.
	 */
	private void clearProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * When the refresh menu item exists, it is swapped for a progress spinner. When the menu is
	 * not built yet, startProgressWhenReady is set so that onCreateOptionsMenu starts the spinner
	 * once the item exists.
	 */
	private void beginRefresh()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
		startProgressWhenReady = refreshItem == null;
	}

	/**
	 * Restores the plain refresh item and drops any pending start, so a menu built later shows no
	 * spinner.
	 */
	private void endRefresh()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the playlist manager to load the saved JSON list and passes the age limit with the
	 * request. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0
	 * or one day, and onRestart passes one day.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis)
	{
		Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.action.LOAD", null,
			this, Audio380130_PlaylistManager.class);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380130_playlist.json");
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Starts a rebuild of the list from the resource arrays. The skeleton built below is
		// stored in the shared slot before the service starts, and PLAYLIST_EXPANDED later reads
		// the shared slot back. The spinner runs until that reply or an ERROR with
		// ERROR_EXPANDING.
		Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio380130_PlaylistManager.class);
		// The playlist built here carries only folder, modes and owner. The tracks are given to the
		// manager as resource array IDs in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio380130/playlist_845055_417767_380130";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio380130_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio380130_track_files);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio380130_track_titles);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio380130_track_descriptions);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio380130_track_types);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380130_playlist.json");
		// Asks the manager to write the expanded list under the same file name that
		// loadPlaylistFromFile reads, which is why the EXPANDED reply itself does not save.
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		beginRefresh();
	}

	/**
	 * Publishes the current list in the shared slot, then asks the manager to save it;
	 * PLAYLIST_SAVED comes back and is ignored.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.action.SAVE", null,
			this, Audio380130_PlaylistManager.class);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380130_playlist.json");
		Audio380130_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Runs when the audio service binds. It refreshes the controls, blinks when paused on this
	 * list, then either adopts the service's list when it isSameAs ours or gives the service our
	 * list when it has none. A service holding a different non-empty list keeps it, and both lists
	 * stay unchanged.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Runs before the playlist decisions below, so the controls first show the service's
			// state as it was at connect time.
			refreshControls();

			if ((audioService != null) && (isPlayingThisList()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// After this, the screen and the service share one Playlist object, so
						// index and mode changes on either side show on both.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// The adapter is pointed at the same object so that the rows follow the
						// service's index.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Service has no playlist yet, give it ours.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// This matches bindAdapter's autoplay, with its stopped or paused check. It covers
				// the service connecting after the playlist is ready.
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// mayPlay is false only when the service is playing, or paused on this same list.
				// For example, coming back to a list paused in the service does not restart it,
				// while a service paused on another list is taken over.
				boolean mayPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!isSame));
				if (autoPlayTrack >= 0)
				{
					if (mayPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (mayPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons are drawn from stored preferences, since the adopted service list can
			// carry other modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps pointing at the old service until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Builds "audio_event" from the activity type.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * The class names come from a string array resource, for the base activity's parent lookups.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio380130_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

    /**
     * statusText remembers the shown title; it is saved with the instance state and compared with
     * the "no track" text in several places. The view is looked up lazily because playTrack and
     * onStop clear it.
     */
    private void setTrackTitle(String title)
	{
        statusText = title;
        if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

	/**
	 * Reuses one Toast, so each new message replaces the previous text instead of creating a
	 * second toast. Null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon in the inactive colour and SHUFFLE colours the current icon
	 * with the active colour. Any other mode gets the inactive colour through default and returns
	 * early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			int iconColour;
			switch (mode)
			{
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}

				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColour = inactiveColor;
				}
				break;

				case SHUFFLE:
				{
					iconColour = activeColor;
				}
				break;
			}
			indicator.setColorFilter(iconColour, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this list, then to the service's list, redraws the icon, stores the mode
	 * under PLAYLIST_MODE, and shows the message when one is given. Both onClick and the options
	 * menu use it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String messageWhenSet)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled only when there is no list here or it fails
			// containsSameTracks against ours; otherwise the shuffle done above on our list is
			// relied on.
			boolean needsShuffle = (mode == Playlist.ShuffleMode.SHUFFLE) &&
				(playlist == null ? true : !servicePlaylist.containsSameTracks(playlist));
			if (needsShuffle)
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = appPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((messageWhenSet != null) && (messageWhenSet.length() > 0))
			showToast(messageWhenSet);
	}

	/**
	 * OFF shows the repeat icon in the inactive colour, ONE_TRACK shows the repeat-one icon in the
	 * active colour, and ALL_TRACKS shows the repeat icon with the active colour applied at the
	 * end. Other modes get the inactive colour through default and return early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        int iconColour = 0;

		if (indicator != null)
		{
			switch (mode)
			{
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}

				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColour = inactiveColor;
				}
				break;

				case ONE_TRACK:
				{
					iconColour = activeColor;
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				}
				break;

				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					iconColour = activeColor;
				}
				break;
			}
			indicator.setColorFilter(iconColour, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode directly, this list gets it as a field, and it is stored under
	 * REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String messageWhenSet)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = appPreferences();
		if (prefs != null)
		{
		    SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((messageWhenSet != null) && (messageWhenSet.length() > 0))
			showToast(messageWhenSet);
	}

	private void setCurrentTime(String time)
	{
        // Looked up lazily and kept; stopBlinking and the blinker only act once this has been
        // found.
        if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
	{
        if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
            totalTimeView.setText(time);
    }

	// Type values: 1 = ringtone, 2 = notification sound, 4 = alarm sound.
	private String getTypeLabel(int type)
	{
		// Type values match setRingtone, where the alarm is 4, not the 3 used as a permission
		// request code. Any other value throws, and the callers map 3 to 4 before reaching here.
		int resourceID;
		switch (type)
		{
			case 1:
			{
				resourceID = R.string.ringtone;
			}
			break;

			case 2:
			{
				resourceID = R.string.notification_sound;
			}
			break;

			case 4:
			{
				resourceID = R.string.alarm_sound;
			}
			break;

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(resourceID);
	}

	/**
	 * Checks run in order: external storage must be mounted, there must be a playlist, the index
	 * must be valid, live streams are refused, and a ringtone (type 1) is refused on devices
	 * without telephony. Only then is SetRingtoneService started with the item, the list folder
	 * and the type. The error toasts call getTypeLabel, so type must be 1, 2 or 4.
	 */
	private void setRingtone(int itemIndex, int type)
	{
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					else if ((!hasPhone()) && (type == 1))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
    }

	private void refreshControls()
	{
		// The seekbar is fetched again on each call, since onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean isSamePlaylist = (audioService != null) && (isPlayingThisList());
			// When the service is not playing this list, the controls show an idle state: the
			// seekbar is disabled at 0, the times read 0:00, the title shows "no track", and the
			// play button is visible.
			if (!isSamePlaylist)
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				int duration = audioService.getDuration();
				// The seekbar maximum is the service's duration, so positions from broadcasts and
				// progressUpdater map straight onto it.
				seekBar.setMax(duration);
				// The service's text replaces the title only when there is no title view, no
				// title, or the title still reads "no track", so an error or a blank title set by
				// the receiver is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int currentPos = audioService.getPosition();
				// -1 from getPosition means no position is known, shown as 0:00; the duration
				// below uses the same rule.
				if (currentPos != -1)
				{
					seekBar.setProgress(currentPos);

					String nowText = TimeFormatter.format(currentPos);
					setCurrentTime(nowText);
				}
				else
				{
					seekBar.setProgress(0);

					setCurrentTime("0:00");
				}
				duration = audioService.getDuration();
				if (duration != -1)
				{
					String finishText = TimeFormatter.format(duration);
					setTotalTime(finishText);
				}
				else
				{
					setTotalTime("0:00");
				}

				if (audioService.isPlaying())
				{
					// Starts the once-a-second position updates; progressUpdater keeps
					// rescheduling itself while the service plays.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser is false for setProgress calls from broadcasts and
						// progressUpdater, so only drags by the user seek. The time label follows
						// the drag even when the service is on another list.
						if ((fromUser) && (audioService != null))
						{
							if (isPlayingThisList())
							{
								audioService.seekTo(progress);
							}
							String now = TimeFormatter.format(progress);
							setCurrentTime(now);
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				}
			);
			// audioService is non-null here, because the idle branch above returns whenever it is
			// missing.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The blinker's runnable toggles the current-time label; blinking ends only through
	 * stopBlinking.
	 */
	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// The label is made visible again because a blink tick may have left it invisible; with no
		// label found yet, nothing is stopped.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void playTrack(int trackIndex)
	{
		// The chosen track becomes this list's current index even when the adapter or the service
		// is missing below.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		// Playback needs both an item in the adapter at that index and a bound service. The
		// service gets this list, then a play intent with TRACK_INDEX. If it is not bound yet, the
		// same intent is used to bind, and onServiceConnected refreshes the controls.
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			titleView = null; // trigger refresh in refreshControls

			if (!serviceBound)
			{
				bindRequested = true;
				bindService( intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshControls();
			}
		}
	}

	private boolean hasPhone()
	{
		// Reports a phone unless TelephonyManager says PHONE_TYPE_NONE; with no TelephonyManager
		// at all it also returns true.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int deviceType = tm.getPhoneType();
			if (deviceType == TelephonyManager.PHONE_TYPE_NONE)
				return false;
		}

		return true;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing and while the service plays this list; in
		// every case exactly one of the two buttons is visible.
		boolean showPause = (playing && isPlayingThisList());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewHtml(String htmlToPersist)
	{
		// True for a non-null URL that is not the last one marked as having no usable status page.
		// For example, after a URL is stored in lastBad7Html, asking again with that URL gives
		// false and the dialog shows an empty result without fetching.
		return ((htmlToPersist != null) && (!htmlToPersist.equals(lastBad7Html)));
	}

	/**
	 * Builds share and "now playing" text. For example, title "Song", no album, artist "Band" and
	 * year "1999" gives "Song (Band, 1999)"; a shareable item then gets a space and its URI, and
	 * the whole text is put into the listening_to string. Without a title the URI alone is used.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			String audioTitle = item.title;
			if ((audioTitle != null) && (audioTitle.length() > 0))
			{
				String audioAlbum = item.album;
				String audioArtist = item.artist;
				String audioYear = item.year;
				boolean hasAlbum = (audioAlbum != null) && (audioAlbum.length() > 0);
				boolean hasArtist = (audioArtist != null) && (audioArtist.length() > 0);
				boolean hasYear = (audioYear != null) && (audioYear.length() > 0);

				nowPlayingText = audioTitle;
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlayingText += " (";
					if (hasAlbum)
					{
						nowPlayingText += audioAlbum;
						if (hasArtist)
							nowPlayingText += ", " + audioArtist;
						if (hasYear)
							nowPlayingText += ", " + audioYear;
					}
					else if (hasArtist)
					{
						nowPlayingText += audioArtist;
						if (hasYear)
							nowPlayingText += ", " + audioYear;
					}
					else if (hasYear)
					{
						nowPlayingText += audioYear;
					}
					nowPlayingText += ")";
				}

				// Append the track's link when it has one.
				if (item.isShareable())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else
			{
				String audioUrl = item.uri;

				if ((audioUrl != null) && (audioUrl.length() > 0))
				{
					nowPlayingText = item.uri;
				}
			}
		}

		// An empty text stays empty, so the callers fall back to the app name.
		if (nowPlayingText.length() > 0)
			nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	/**
	 * The running track info task, kept so that the progress dialog's cancel and onDestroy can
	 * cancel it.
	 */
	LoadTrackInfoTask loadTask;
	/**
	 * The item whose track info is being fetched. It is saved with the instance state, so onCreate
	 * can tell that a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * True while the track info dialog (id 2) is open; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable lists.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the list is built through the playlist manager rather than directly from resource
	 * arrays. onRestart and onStop use it to decide on reloads and saves.
	 */
	private boolean playlistExpandable;
	/**
	 * The last live stream URL whose status page failed, so isNewHtml skips fetching it again.
	 * Marked volatile so that a write from the loader's error callback is seen by later reads on
	 * any thread.
	 */
	volatile String lastBad7Html;
	/**
	 * Set true while the activity hands over its non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * The last title text shown, kept across recreation through the saved instance state.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Saves what onCreate needs to bring back dialogs, titles and menu flags after recreation.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, so a recreated track info dialog
		// opens at the same place.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View infoScrollView = trackInfoView.findViewById(R.id.scrollview);

			if (infoScrollView != null)
			{
				trackInfoScrollY = infoScrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * The track info dialog's content. fillTrackInfo sets it, onPrepareDialog shows it, and the
	 * instance state carries it over.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * Wires the controls, restores saved state, decides on autoplay, and chooses where the
	 * playlist comes from. Binding and receivers wait for onStart.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio380130_activity_title);

		// The controls live in a separate layout behind this stub, so it has to be inflated before
		// the buttons below can be found.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null)
		{
			vs.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (inflated == null)
				vs.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The recycler view is used without a null check here and in many methods, so the layout
		// has to provide it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;

		if (appId == -1)
			appId = AppInfo.getAppId(this);

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			// Non-null only if waiting for the track info to load.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pendingItem means a track info fetch was under way, which also changes the
			// age limit used for loading below.
			gettingTrackInfo = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back right away, before any service connection arrives.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The launch extras count only on a fresh start; on recreation autoPlayTrack stays -1.
		if ((intent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		// True on a fresh start unless the intent carries fromNotification set to true. For
		// example, a fresh launch with no extras gives true, while a recreation after rotation
		// gives false.
		autoPlayPending = (savedInstanceState == null) && (intent == null || intent.getBooleanExtra("fromNotification", false) == false);

		// While the manager is already loading, its broadcast will deliver the list, so neither a
		// load nor a build is started here.
		if (!Audio380130_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio380130_track_types, R.array.Audio380130_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. 0 is passed instead when the
				// track info dialog was showing or being fetched.
				loadPlaylistFromFile(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				// Build the playlist directly from the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio380130/playlist_845055_417767_380130";
				expander = expander.addTracks(this, R.array.Audio380130_track_files,
					R.array.Audio380130_track_titles,
					R.array.Audio380130_track_descriptions,
					R.array.Audio380130_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();
				// On a fresh activity audioService is still null, because binding starts in
				// onStart, so bindAdapter skips autoplay here and onServiceConnected performs it.
				playlist = expander.build();
				bindAdapter();
			}
		}
		else // PlaylistManager is loading
		{
			// After recreation these flags came from the saved bundle, so they are only worked out
			// again on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio380130_track_types, R.array.Audio380130_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the spinner again when an expand started earlier is still running.
			if (Audio380130_PlaylistManager.isExpanding(this))
				beginRefresh();
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// As an int, 0xffffffff equals -1, so applyTheme takes its branch that reads the colour
		// from the toolbar theme.
		applyTheme(0xffffffff);
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 shows progress while the info loads. Both are
	 * managed dialogs, filled or started in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int i)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the loader and removes dialog 3, so
						// the next request builds it fresh. With no task running, the cancel does
						// nothing further.
						if (loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Every optional section (artist, album, year, stream data, description) is shown only
			// when its text is non-empty; otherwise its heading, divider and text are hidden.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A missing or empty title shows the track_has_no_title string instead.
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so that it runs after the dialog has laid out
							// its text; trackInfoScrollY is 0 for a new dialog and the saved value
							// after recreation.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Preparing dialog 3 starts the load for pendingItem. Live streams fetch a status
				// page, assets are read through a file descriptor, and other tracks use
				// StreamTrackInfoTask.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						TrackInfoLoader.ResultListener listener = new TrackInfoLoader.ResultListener()
						{
							@Override
							public void onTrackInfoLoaded(LoadResult result)
							{
								showTrackInfo(item, result);
							}

							// A server that answers without a status page, or with an HTTP error, is not
							// asked again.
							@Override
							public void onError(String url, int code)
							{
								// Only a missing status page or an HTTP error marks the URL as
								// bad; other errors leave it open to another try.
								if ((code == TrackInfoLoader.ERROR_NOT_STATUS_PAGE) || (code == TrackInfoLoader.ERROR_HTTP_STATUS))
									lastBad7Html = url;
							}
						};
						TrackInfoLoader task = new TrackInfoLoader(listener);
						loadTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					// A URL already known to be bad skips the fetch, and the dialog shows only the
					// item's own details.
					showTrackInfo(item, LoadResult.empty());
					return;
				}

				pendingItem = item;
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// The callback passes LoadResult.empty(), so for non-live tracks the
						// dialog shows the item's own title and description.
						showTrackInfo(item, LoadResult.empty());
					}
				};
				if (item.isAsset())
				{
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					loadTask = task;
					try
					{
						String url = item.uri;
						String assetRoot = (playlist != null) ? playlist.folder : null;
						// For example, folder "a" and uri "b.mp3" give the asset path "a/b.mp3"; a
						// null or empty folder uses the uri alone.
						String path = assetRoot != null && !"".equals(assetRoot) ? assetRoot + "/" + url : url;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the task state is cleared and the info
						// dialog still appears, with the item's own details.
						e.printStackTrace();
						loadTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(item, LoadResult.empty());
								}
							});
						}
						return;
					}
				}
				StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
				loadTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// With no pending item, such as after a cancel, the progress dialog is removed. The
			// removal is posted so it runs after this preparation has finished.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	private void fillTrackInfo(AudioItem item, LoadResult result)
	{
		// Fills the fields that onPrepareDialog shows. Artist, album and year are always set empty
		// here, so the dialog hides those sections.
		String shoutcastText;
		// empty() is compared by reference, so only the shared empty result skips the stream text.
		if ((result != null) && (result != LoadResult.empty()))
		{
			String eol = System.getProperty("line.separator");
			// Example: title "Song" with song title "Live" gives "Song", two line separators,
			// then "Live". An empty song title leaves the title alone.
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
			// The stream text has five lines joined by the line separator: the online or offline
			// state (online when status is non-zero), current and unique listeners, peak
			// listeners, maximum listeners, and bitrate.
			shoutcastText = new StringBuilder()
				.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(eol)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(eol)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(eol)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The task state is cleared at once. The dialog work is posted to the main-thread handler, so
	 * loader callbacks can call this from any thread; the progress dialog is removed before the
	 * info dialog opens at the top.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		loadTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the ad into the same container that onCreate filled.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override protected void setContentView()
	{
		// Supplies the screen layout to the base activity.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override protected void onToolbarSwatchReady(int swatch, int toolbarThemeColour)
	{
		// -1 means no swatch is available, and the controls background is then left as it is; the
		// theme colour is applied either way.
		if (swatch != -1)
		{
			toolbarColor = swatch;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}

		applyTheme(toolbarThemeColour);
	}

    /**
     * The share item is pinned to the action bar when showShareAction is set and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// A refresh requested before the menu existed, such as from onCreate or an EXPANDING
			// state, starts its spinner now that refreshItem is known.
			if (startProgressWhenReady)
				beginRefresh();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Show the last shuffle or repeat mode whether playing or not.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				// SEQUENTIAL checks the off entry; every other mode checks the on entry.
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				// Defaults to the off entry, which also covers OFF itself.
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
					}
					break;

					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
					}
					break;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the track position as its item id and the action as its group id, and
		// onContextItemSelected reads both. Track info (group 6) is added only when the item
		// exists.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check setRingtone repeats.
			if ((ringtoneEnabled) && (hasPhone()))
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override public boolean onContextItemSelected(MenuItem menuItem)
 	{
		int position = menuItem.getItemId(); // Note: this is the track index
		if (position != -1)
		{
			Intent intent;
			switch (menuItem.getGroupId())
			{
				// Groups 1 to 3 share one path: when the app may already write system settings it
				// goes straight to the storage permission step; otherwise it asks for the settings
				// screen first. For example, group 3 goes to requestRingtonePermission(3,
				// position), which later calls setRingtone(position, 4).
				case 1: // Ringtone
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(1, position);
						}
						else
							requestWriteSettingsPermission(1, position);
					}
					break;

				case 2: // Notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(2, position);
						}
						else
							requestWriteSettingsPermission(2, position);
					}
					break;

				case 3: // Alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(3, position);
						}
						else
							requestWriteSettingsPermission(3, position);
					}
					break;

				case 4: // Share Link
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(position);
							if (item != null)
							{
								// Uses the same text as the share action, falling back to the
								// listening_to string with the app name when the item gives
								// nothing.
								String shareText = buildNowPlayingText(item);

								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio380130.this, appId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								intent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							intent = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
                        {
                            startActivity(intent);
                        }
					}
					break;

				case 6: // Track info
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							item.type.isLiveStream();

							// Setting pendingItem before showDialog matters: onPrepareDialog for
							// dialog 3 reads it to start the load.
							pendingItem = item;
							showDialog(3);
						}
					}
				}
				break;

				case 11: // Download and play
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);

						if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream()))
						{
							// Request codes come from IdGenerator.next(). PendingIntents whose
							// intents compare equal are told apart by request code, so each
							// download keeps its own play intent.
							int autoPlayListId = IdGenerator.next();

							Playlist autoPlaylist = playlist;
							String firedClipTitle = item.title;

							Intent actionIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.PLAY", null, this, AudioService.class);

							actionIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", position);

							actionIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);

							if (autoPlaylist != null)
								actionIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_ID", autoPlaylist.id);

							actionIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_MANAGER_PREFIX", Audio380130_PlaylistManager.getPrefix());

							if ((firedClipTitle != null) && (!firedClipTitle.isEmpty()))
								actionIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TITLE", firedClipTitle);

							// Lets the service reload the playlist if needed.
							intent = Audio380130_PlaylistManager.createLoadIntent(this, "Audio380130_playlist.json");
							// Lets the service reload this list from its saved file if it needs to
							// when the download finishes.
							PendingIntent listIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
							actionIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_LOAD_INTENT", listIntent);

							// Start playing track when downloaded
							PendingIntent currentIntent = PendingIntent.getService(this, autoPlayListId, actionIntent, 0);

							if (currentIntent != null)
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent carries the same play intent to the cache service as
								// AUTOPLAY_INTENT.
								if (audioCacheService != null)
									audioCacheService.enqueueDownload(item.uri, false, true, currentIntent);
								else
								{
									intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", item.uri);
									intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", true);

									intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY_INTENT", currentIntent);

									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

				case 12: // Download without playing
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);

						if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream()))
						{
							// Same routing as the download-and-play case, but with AUTOPLAY false
							// and no play intent.
							if (audioCacheService != null)
								audioCacheService.download(item.uri);
							else
							{
								intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", item.uri);
								intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
				}
				break;

				case 13: // Cancel download
				{
					// Cancelling needs a bound cache service; without one, this entry does
					// nothing.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem item = playlist.getItem(position);

						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
				}
				break;

				case 14:
				// Groups 14 and 15 both play the chosen track, like a row click.
				case 15: // Play
				{
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case 16: // Pause
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean isSame = playlist.isSameAs(audioService.getPlaylist());
						// Pause and stop act only on the track that the service is on within this
						// same list.
						boolean matchesTrack = (isSame && playlist.isCurrentIndex(position));
						if (matchesTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

				case 17: // Stop
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean isSame = playlist.isSameAs(audioService.getPlaylist());
						boolean matchesTrack = (isSame && playlist.isCurrentIndex(position));
						if (matchesTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

				case 18: // Reset progress
				{
					boolean progressReset = false;
					if ((audioService != null) && (playlist != null))
					{
						boolean isSame = playlist.isSameAs(audioService.getPlaylist());
						boolean matchesTrack = (isSame && playlist.isCurrentIndex(position));
						// On the current track, playback seeks to 0 and the stored progress is
						// cleared. On any other track only the stored progress is cleared, which
						// needs the cache service.
						if (matchesTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(position), 0);

							progressReset = true;
						}
						else if (audioCacheService != null)
						{
							// The URI comes from the list by position, and the row redraw below
							// shows the reset.
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							progressReset = true;
						}

						if (progressReset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				case 19: // Delete cached file
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);

						if (item != null)
						{
							// Same routing as the downloads: call the bound cache service, or send
							// it a DELETE intent.
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(item.uri);
							else
							{
								intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", item.uri);

								startService(intent);
							}
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
 	}

	@Override public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this list to the service and plays its current index, or 0 when there
				// is no list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this list, prev and next are sent to it. Otherwise only this
			// list's cursor moves and the rows redraw; nothing plays.
			if ((isPlayingThisList()))
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
			{
			if ((isPlayingThisList()))
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle through the repeat modes.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

        switch (item.getItemId())
        {
			// The shuffle entries set handled to false after acting, so the base activity's
			// handler also sees the selection.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;

			case R.id.repeat_mode_off:
			{
				// Repeat entries act only when there is a list; without one, the selection goes to
				// the base handler.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
			}
			break;

            case R.id.refresh:
	        {
	        	// The scroll position is saved first, so the rebuilt list scrolls back to the same
	        	// row in bindAdapter.
	        	saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
	        }
	        break;

    		case R.id.stop:
    		{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
    		break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.share:
			{
				String message = "";

				// The share text prefers the service's current track: its text unless it reads "no
				// track", then a shareable URI. Otherwise it is built from this list's current
				// item.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
						message = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isShareable())
					{
						if (message.length() > 0)
							message += " ";
						message += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				// With nothing else to share, the listening_to string with the app name is sent.
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppInfo.getAppName(Audio380130.this, appId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}
			break;

            default:
	        {
	        	handled = false;
	        }
	        break;
        }

        // Anything not handled here, or marked unhandled above, goes to the base activity, and its
        // answer is returned.
        if (!handled)
        {
        	if (super.onOptionsItemSelected(item))
        		handled = true;
        }

        return handled;
	}

	/**
	 * Null when the menu was built without the refresh item; beginRefresh and endRefresh then only
	 * track startProgressWhenReady.
	 */
	private MenuItem refreshItem;

	@Override protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested keeps a second bind from being requested before the first connects; onStop
		// clears both flags.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start, and onStop nulls them so the
		// next start registers them again.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcast.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380130.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcast.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the idle or current state at once, before the service connection arrives.
		refreshControls();
	}

    @Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onPause()
	{
		super.onPause();

		// Saved on every pause, so bindAdapter can scroll back even after the process is gone.
		saveListPosition();

		retainingConfig = false;
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
    {
    	retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

        // On return to an expandable list, the list is fetched again according to the manager's
        // last status: EXPANDED leads to a new expand and SAVED to a load with a one-day limit.
        // Other statuses change nothing.
        if (playlistExpandable)
        {
			AdHelper.refresh();

			PlaylistStatus status = Audio380130_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override protected void onUserLeaveHint()
	{
	}

    @Override public void onBackPressed()
    {
		super.onBackPressed();
    }

    @Override protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// The list is saved only when the manager is not already saving or expanding.
			if (!Audio380130_PlaylistManager.isSavingOrExpanding(this))
				savePlaylistToFile();
		}

		// Stops any cache scan, whose loop checks isCancelled between tracks.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			// Unbinding also covers a bind that was requested but never connected.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are forgotten so that the next start looks them up again;
		// progressUpdater stops rescheduling while seekBar is null.
		titleView = null;
		seekBar = null;

		// Drops any spinner, since the menu can be rebuilt before the manager replies.
		endRefresh();
	}

	@Override
	protected void onDestroy()
	{
		// Stops the track info task so that its callbacks do not reach a destroyed screen.
		if (loadTask != null)
		{
			loadTask.cancel(true);

			loadTask = null;
		}
		pendingItem = null;

		audioService = null;

        super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
			// 50 is the request code requestWriteSettingsPermission uses for the system settings
			// screen. With permission now granted, the pending request continues to the storage
			// permission step; otherwise it is dropped.
			case 50: // Returned from the write settings screen
				if (canWriteSettings())
				{
					if ((pendingType != -1) && (pendingPosition != -1))
					{
						requestRingtonePermission(pendingType, pendingPosition);
					}
				}
				else
				{
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// The request code is the pendingType passed as the request code, and 3 maps to
				// setRingtone type 4. For example, an alarm request comes back as code 3 and sets
				// type 4.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPosition, 1);
				}
			}
			break;

			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPosition, 2);
				}
			}
			break;

			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPosition, 4);
				}
			}
			break;

			default:
			{
   				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared after every result, including codes handled by the base
		// activity.
		pendingType = -1;
		pendingPosition = -1;
	}

	private void requestWriteSettingsPermission(final int type, final int position)
	{
		// The request is remembered so that onActivityResult can continue it after the settings
		// screen closes.
		pendingType = type;
		pendingPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					switch (i)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Open the system's write settings screen for this app.
							Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the write-settings screen for this package; its result comes
							// back to onActivityResult with code 50.
							writeSettingsIntent.setData(Uri.parse("package:" + "com.Calvitro.DJMAAFKANLAHOFFLINE"));
							startActivityForResult(writeSettingsIntent, 50);
						}
						break;

						case DialogInterface.BUTTON_NEGATIVE:
						{
							// Declining, or any other button, forgets the request; the cancel
							// listener below does the same.
							pendingType = -1;
							pendingPosition = -1;
						}
						break;

						default:
						{
							pendingType = -1;
							pendingPosition = -1;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingType = -1;
					pendingPosition = -1;
				}
			});
	}

	// Type values: 1 = ringtone, 2 = notification sound, 3 = alarm sound; also used as request code.
	private void requestRingtonePermission(final int type, final int position)
	{
		// Remembered before any dialog appears, since the permission result handler reads
		// pendingPosition.
		pendingType = type;
		pendingPosition = position;

		// Without storage permission, a rationale dialog comes first when the system asks for one;
		// otherwise the permission is requested directly, with the type as the request code.
		if (ContextCompat.checkSelfPermission(Audio380130.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio380130.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							switch (i)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// pendingType still holds this call's type here, unless
									// another request replaced it while the dialog was open.
									ActivityCompat.requestPermissions(Audio380130.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);
								}
								break;

								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingType = -1;
									pendingPosition = -1;
								}
								break;

								default:
								{
									pendingType = -1;
									pendingPosition = -1;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingType = -1;
							pendingPosition = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio380130.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else
		{
			// Permission is granted.
			switch (type)
			{
				// Types 1 and 2 pass through as they are, and 3 becomes 4, the alarm value
				// setRingtone and getTypeLabel expect.
				case 1:
					setRingtone(position, 1);
					break;

				case 2:
					setRingtone(position, 2);
					break;

				case 3:
					setRingtone(position, 4);
					break;
			}

			// With the permission already held, the request is done, so nothing is left pending.
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	private void showPermissionDialog(String messageString,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button constant it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(Audio380130.this)
			.setMessage(messageString)
			.setPositiveButton(android.R.string.yes, listener)
			.setNegativeButton(android.R.string.no, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no per-app write-settings permission, so this returns true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
			Settings.System.canWrite(Audio380130.this) :
			true;
	}

	private void applyTheme(int color)
	{
		// -1 means the colour is taken from the toolbar theme's primary text colour. If no toolbar
		// theme resolves, activeColor keeps its earlier value.
		if (color == -1)
		{
			int id = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (id != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, id);

				activeColor = ThemeUtils.getPrimaryTextColor(themedContext);
			}
		}
		else
		{
			activeColor = color;
		}

		// Inactive starts equal to active and is dimmed through the theme when a toolbar theme
		// resolves.
		inactiveColor = activeColor;

		int id = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (id != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, id);

			inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
		}

		// Buttons and texts get the active colour. The shuffle and repeat indicators get the
		// inactive colour, and updateShuffleIcon and updateRepeatIcon can recolour them for the
		// current mode later.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(activeColor);

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(activeColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(activeColor);
	}

	/**
	 * Each tick shows or hides the current-time label and flips blinkVisible; with no label found
	 * yet, a tick does nothing.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seekbar and time once a second while the service plays. It stops rescheduling
	 * when the service is missing, the seekbar reference is cleared, or playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// -1 from the service means no position is known; the label then shows 0:00.
					int currentPos = audioService.getPosition();
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.format(currentPos));
					}
					else
					{
						seekBar.setProgress(currentPos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
