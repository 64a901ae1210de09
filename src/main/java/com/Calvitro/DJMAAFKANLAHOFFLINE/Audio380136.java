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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Acts as click listener for the player-bar buttons and as row-click and context-menu listener for
 * PlaylistAdapter, so bar clicks reach onClick, row taps reach onItemClick and per-row menus are
 * built by onCreateTrackContextMenu.
 */
public class Audio380136 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Context-menu group ids. A menu entry's group picks the action in onContextItemSelected, and
	 * its item id carries the track index, so one group serves every row.
	 */
	private static final int MENU_GROUP_RINGTONE =  1;
	private static final int MENU_GROUP_NOTIFY =    2;
	private static final int MENU_GROUP_ALARM =     3;
	private static final int MENU_GROUP_SHARE =     4;
	private static final int MENU_GROUP_INFO = 		6;

	/**
	 * Groups for per-track playback and cache actions; onContextItemSelected handles them with the
	 * same convention of the track index as item id.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD =          12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD =   13;
	private static final int MENU_GROUP_MEDIA_PLAY =        14;
	private static final int MENU_GROUP_PLAYLIST_PLAY =     15;
	private static final int MENU_GROUP_MEDIA_PAUSE =       16;
	private static final int MENU_GROUP_MEDIA_STOP =        17;
	private static final int MENU_GROUP_RESTART =           18;
	private static final int MENU_GROUP_DELETE =            19;

	/**
	 * Each code identifies the storage-permission request and also names the sound to set, so
	 * onRequestPermissionsResult can map it back to a RingtoneManager type; the track index comes
	 * from pendingTrackIndex.
	 */
	private static final int REQUEST_PERMISSIONS_RINGTONE = 1;
	private static final int REQUEST_PERMISSIONS_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSIONS_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it is kept
	 * apart from the three codes above, which are also stored in pendingRequestCode.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing the
	 * progress dialog starts the metadata fetch and the info dialog shows its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Seeds the five menu flags below; with true every context-menu entry and the share action are
	 * offered.
	 */
	private static boolean defaultEnabled = true;

	/**
	 * One static checker shared by all instances; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppId, and the share fallbacks
	 * use it to name the app.
	 */
	int appNameId = -1;

	private int toolbarColor;

	/**
	 * Remember which sound type and track a ringtone, notification or alarm request is for while a
	 * permission dialog or the system settings screen is open; -1 means nothing is pending, and
	 * completion, refusal or cancel sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the play, pause, previous and next icons and the title and time texts;
	 * applyThemeColors replaces this start value with the toolbar swatch or the toolbar theme's
	 * primary text color.
	 */
	private int controlColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive modes; applyThemeColors derives
	 * it from controlColor.
	 */
	private int iconColor = -536870913;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; actions check it for null because clicks
	 * and broadcasts can arrive before the binding completes.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBinding is raised before bindService so onStart and playTrack do not bind twice while
	 * the connection is pending; serviceBound turns true in onServiceConnected. onStop unbinds
	 * when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * The playlist shown in the list. It can be replaced by the service's own instance when both
	 * are the same list, or by the manager's loaded or expanded playlist; the service receives it
	 * through setPlaylist.
	 */
	private Playlist playlist;

	private boolean ringtoneMenuEnabled = defaultEnabled;
	private boolean notificationMenuEnabled = defaultEnabled;
	private boolean alarmMenuEnabled = defaultEnabled;
	private boolean shareMenuEnabled = defaultEnabled;
	private boolean shareActionEnabled = defaultEnabled;

	/**
	 * Receivers are registered with this LocalBroadcastManager in onStart and unregistered in
	 * onStop; a null field means not registered, which keeps onStart from registering twice.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Track-info dialog state. onSaveInstanceState writes these fields and onCreate reads them
	 * back, so a recreated activity can show the dialog with the same text and scroll position.
	 */
	boolean showingTrackInfo;
	/**
	 * Uri of a live stream whose status page was rejected; isNewTrackInfoHtml skips fetching that
	 * uri again and the dialog opens without stream details. It survives recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared when a result arrives.
	 */
	LoadTrackInfoTask metadataTask;
	/**
	 * Item whose info is being fetched. It is saved under "GettingTrackInfo", and onCreate treats
	 * a restored value as a track-info restore.
	 */
	AudioItem pendingItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * True only on a fresh launch that did not come from the notification; whichever of
	 * setupPlaylistView and onServiceConnected first has both the playlist and the service
	 * consumes it, so it plays at most once.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the "AutoPlayTrack" extra, -1 for none; it wins over autoPlayOnStart and is
	 * reset to -1 once it has been considered.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheTask cacheTask;
	private AudioCacheApi cacheMonitor;
	private boolean cacheBound;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
	 * string to decide whether a title may be refreshed or blanked.
	 */
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set whenever the playlist turns out
	 * to be expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track arrays go through the playlist manager; decides between loading and
	 * building in onCreate, and drives saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from the metadata
	 * callbacks run on that thread's looper and may touch dialogs and fields.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
	 */
	private boolean retainingInstance;

	/**
	 * Connection to AudioService, bound from onStart and playTrack and unbound in onStop.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The reference taken from the binder may give null, so the steps below check
			// audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			// Refreshes the bar first so the seek bar, times and buttons reflect what the service
			// is doing before the playlist is synced.
			updateControls();
			if ((audioService != null) && isPlayingPlaylist())
			{
				// A service paused on this playlist makes the elapsed time blink, as
				// AudioServiceReceiver does on a Paused broadcast.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (timeBlinker != null)
						timeBlinker.start();
				}
			}

			// if we loaded a playlist before the service was bound, we want to set it in the service
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty or missing service playlist takes ours, positioned at start index 0
				// with auto-play off, so nothing starts by itself here.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When both lists are the same, the activity adopts the service's instance so
					// both share the current index and playback state, and the adapter shows that
					// instance.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist, as in setupPlaylistView.
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example: service stopped gives true; service paused on another playlist gives
				// true; service paused on this playlist, or playing anything, gives false.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);

				// The requested track wins over the fresh-start auto-play; both flags are cleared
				// even when playback is not allowed, so setupPlaylistView will not try again.
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (mayAutoPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}

			// make the mode icons match the saved modes
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The current cache file is set before the activity's own cache file is merged into
			// it; cacheBound reports the connection.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio380136_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheMonitor is dropped together with the connection.
			cacheMonitor = null;
		}
	};

	/**
	 * Visibility the blinker applies on its next tick; each tick flips it.
	 */
	private boolean timeVisible = false;

	// toggles the visibility of the current time while playback is paused
	private BlinkController timeBlinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Starting from false, the first tick hides the time, the second shows it, and so
				// on.
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);

				timeVisible = !timeVisible;
			}
		}
	});

	// refreshes the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// getPosition gives -1 when there is no position; that case shows "0:00".
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Reschedules itself every 1000 ms only while the service is playing, so the
					// loop ends on its own after a pause or stop; updateControls restarts it.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio380136_activity_title);
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the share text. For example, title "Intro", artist "Band", year "1999" and no
	 * album give "Intro (Band, 1999)". A remote item appends " " and its uri. Without a title,
	 * the uri alone is used. The result is wrapped in the listening_to string unless the label is
	 * empty.
	 */
	private String formatTrackLabel(AudioItem trackItem)
	{
		String returnText = "";

		if (trackItem != null)
		{
			String trackTitle = trackItem.title;

			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				String trackAlbum = trackItem.album;
				String trackArtist = trackItem.artist;
				String trackYear = trackItem.year;

				boolean hasAlbum = ((trackAlbum != null) && trackAlbum.length() > 0);
				boolean hasArtist = ((trackArtist != null) && trackArtist.length() > 0);
				boolean hasYear = ((trackYear != null) && trackYear.length() > 0);

				// Details are added in the order album, artist, year, separated by ", ". Example:
				// title "Intro", album "Best", year "1999" and no artist give "Intro (Best,
				// 1999)"; with no album, artist or year the title stays bare.
				if (hasAlbum || hasArtist || hasYear)
				{
					String details = trackTitle + " (";

					if (hasAlbum)
					{
						details += trackAlbum;

						if (hasArtist)
						{
							details += ", " + trackArtist;
						}

						if (hasYear)
						{
							details += ", " + trackYear;
						}
					}
					else if (hasArtist)
					{
						details += trackArtist;

						if (hasYear)
						{
							details += ", " + trackYear;
						}
					}
					else if (hasYear)
					{
						details += trackYear;
					}

					details += ")";

					trackTitle = details;
				}

				// A shareable item appends its uri; the title is non-empty here, so the separating
				// space is always added first.
				if (trackItem.isShareable())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}

					trackTitle += trackItem.uri;
				}

				returnText = trackTitle;
			}
			else
			{
				// Without a title the uri alone is used; a null or empty uri leaves the text
				// empty.
				String trackFile = trackItem.uri;

				if ((trackFile != null) && (trackFile.length() > 0))
				{
					returnText = trackItem.uri;
				}
			}
		}

		// An empty label is returned as "" so callers can fall back to the app name.
		return (returnText.length() > 0) ? getString(R.string.listening_to, returnText) : returnText;
	}

	/**
	 * Synchronizes the player bar with the service. When the service is playing this playlist it
	 * enables seeking, fills times and title and restarts the progress loop; otherwise it resets
	 * everything to "0:00" and the no_track title.
	 */
	private void updateControls()
	{
		// Looked up on every call because onStop nulls seekBar; without the view there is nothing
		// to update.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if ((audioService != null) && isPlayingPlaylist())
		{
			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				// The title is taken from the service only when no title view is cached, no status
				// is known or the no_track text is showing; playTrack nulls titleView to force
				// this refresh.
				if ((titleView == null) || (statusText == null) ||
						statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String positionText;
				if (position != -1)
				{
					seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					positionText = "0:00";
				}
				setCurrentTimeText(positionText);

				int duration = audioService.getDuration();
				// A duration of -1 shows "0:00", like a missing position.
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				// Starts the once-a-second updater only while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				seekBar.setProgress(0);
			}

			// Attached on every call; a user drag seeks the service only while it plays this
			// playlist, but the elapsed-time text follows the thumb in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if (fromUser && (audioService != null))
					{
						if (isPlayingPlaylist())
							audioService.seekTo(progress);

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		// Idle path: the service is missing or playing another playlist.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTimeBlink();

		// Rows are rebound so they reflect the idle state.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Reuses a cached seek bar or finds it again after onStop cleared it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * Builds the player bar and list, restores saved dialog and refresh state, reads auto-play
	 * extras, then either builds the playlist from resource arrays or asks the playlist manager
	 * for it. The saved flags are read first because they decide the maximum age of the load
	 * request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio380136_activity_title);

		// The controls are inflated from the music_controls layout into the stub; if inflation
		// yields no view the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id declared in their own layout.
			// onToolbarSwatchReady looks them up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields for updatePlayPauseButtons; the other buttons are only
		// wired to onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes never alter its own size, so item updates need
		// no relayout of the list view itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// An app name id that was already set is kept.
		if (appNameId == -1)
			appNameId = AppInfo.getAppId(this);

		// retrieve state that needs to be saved
		boolean restoringTrackInfo = false;
		// Only present after recreation; the same keys are written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running also counts as a track-info restore, which makes the
			// playlist load below use a maximum age of 0.
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a launch from the home screen gives true; recreation with saved state, or
		// opening from the notification, gives false.
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

		// While the manager is busy its broadcast will deliver the playlist, so nothing is built
		// or requested in that branch.
		if (!Audio380136_PlaylistManager.isLoadingOrExpanding(this))
		{
			// if the manager isn't loading or expanding, either request loading the playlist (if
			// it is expandable) or build it from the resource arrays right away
			playlistExpandable = Playlist.isExpandable
			(
				this,
				R.array.Audio380136_track_types,
				R.array.Audio380136_track_files
			);

			if (playlistExpandable)
			{
				needRefreshAction = true; // always need refresh action if playlist is expandable
				// 86400000 ms is 24 hours; while track info is showing or being restored the age
				// is 0 instead.
				requestPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				// Builds the playlist synchronously from the four arrays inside the given asset
				// folder; its id is the class name, as in expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio380136/playlist_845055_417767_380136";
				expander = expander.addTracks
				(
					this,
					R.array.Audio380136_track_files,
					R.array.Audio380136_track_titles,
					R.array.Audio380136_track_descriptions,
					R.array.Audio380136_track_types
				);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();

				// The service may not be bound yet; then auto-play waits for onServiceConnected.
				setupPlaylistView();
			}
		}
		else // the manager is loading or expanding; its broadcast brings the playlist
		{
			// On recreation the restored playlistExpandable and needRefreshAction are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable
				(
					this,
					R.array.Audio380136_track_types,
					R.array.Audio380136_track_files
				);

				needRefreshAction = playlistExpandable;
			}

			// Shows the spinner at once if an expansion is already running; the receiver stops it
			// on PLAYLIST_EXPANDED or ERROR_EXPANDING.
			if (Audio380136_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Volume Controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// check display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no toolbar swatch yet, so colors come from the theme; onToolbarSwatchReady
		// repaints later.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called with the toolbar's swatch; -1 as background leaves the player bar's background
	 * untouched while the foreground color is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int foreColor)
	{
		if (backColor != -1)
		{
			toolbarColor = backColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(foreColor);
	}

	/**
	 * Tints the player bar. controlColor comes from the swatch when given, else from the toolbar
	 * theme's primary text color; if neither exists, it keeps its previous value.
	 */
	private void applyThemeColors(int foreColor)
	{
		// if the toolbar didn't provide a swatch
		if (foreColor == -1)
		{
			// check theme for toolbar_theme
			int toolBarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (toolBarTheme != 0)
			{
				controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolBarTheme));
			}
		}
		else // if the toolbar did provide a swatch
		{
			controlColor = foreColor;
		}

		iconColor = controlColor;

		// Resolved again for both branches; iconColor becomes the theme's inactive variant of
		// controlColor, or stays equal to it when no toolbar theme is set.
		int toolBarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (toolBarTheme != 0)
		{
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolBarTheme), controlColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null)
			icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null)
			icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(controlColor);

		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(controlColor);

		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null)
			icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView) findViewById(R.id.next);
		if (icon != null)
			icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null)
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null)
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(controlColor);
	}

	/**
	 * Share becomes a toolbar action with its icon or is removed; refresh is kept only when
	 * needRefreshAction holds, and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Managed dialogs: each is created once per id until removeDialog, and onPrepareDialog refills
	 * it before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its text views and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog either way clears showingTrackInfo, so a
								// later recreation does not reopen it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog so the next request builds a
				// fresh one, whose prepare step starts a new task; with no task running, cancel
				// only dismisses it.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Checks the submenu radio items that match the saved modes each time the menu opens; any
	 * shuffle mode other than SEQUENTIAL checks "on", any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int itemID;
				switch (mode)
				{
					default:
						itemID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(itemID);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			// This entry always shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The list position is saved first because the expanded playlist is later shown by
			// setupPlaylistView, which scrolls to the saved "listIndex".
			case R.id.refresh:
			{
				// save the current list position into the SharedPreferences
				savePlaybackState();

				// now expand the playlist
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Unhandled without a playlist, so the base class receives the item.
				handled = (playlist != null);
				if (handled)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				handled = (playlist != null);
				if (handled)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			}
			case R.id.repeat_mode_single:
			{
				handled = (playlist != null);
				if (handled)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			}
			// Builds the share text from the service's now-playing text plus a shareable item's
			// uri; without a service track it formats the playlist's current item, and with
			// nothing at all it names the app. Example: now playing "Song A" with a shareable uri
			// "u" gives the listening_to text for "Song A", then " u".
			case R.id.share:
			{
				String shareTo = "";

				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track)))
					{
						shareTo = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isShareable())
					{
						if (shareTo.length() > 0)
						{
							shareTo += " ";
						}

						shareTo += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareTo = formatTrackLabel(playlist.getCurrentItem());
				}

				if (shareTo.length() == 0)
					shareTo = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareTo);
				startActivity(intent);
				handled = true;
				break;
			}
			// Shuffle changes are applied but reported as unhandled, so the base class also
			// receives these items.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			// Stop goes to the service as a started-service intent with its stop action.
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Track entries carry the track index as item id and a group for the action; an id of -1 is
	 * not a track entry.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackID = item.getItemId();
		if (trackID == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupID = item.getGroupId();
		// Info is handled before the switch: the item is remembered and the progress dialog
		// opened, whose onPrepareDialog starts the fetch.
		if (groupID == MENU_GROUP_INFO)
		{
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(trackID);
				if (trackItem != null)
				{
					trackItem.type.isLiveStream();
					pendingItem = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupID)
		{
			// On API 23 and up, without write-settings access, the user is first sent to the
			// system screen and onActivityResult resumes the request; otherwise the
			// storage-permission step follows directly.
			case MENU_GROUP_RINGTONE:
			{
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_PERMISSIONS_RINGTONE, trackID);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_RINGTONE, trackID);
					}
				}
				return true;
			}
			case MENU_GROUP_NOTIFY:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_PERMISSIONS_NOTIFICATION, trackID);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_NOTIFICATION, trackID);
					}
				}
				return true;
			}
			case MENU_GROUP_ALARM:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_PERMISSIONS_ALARM, trackID);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_ALARM, trackID);
					}
				}
				return true;
			}
			case MENU_GROUP_SHARE:
			{
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackID);

						if (trackItem != null)
						{
							String shareTo = formatTrackLabel(trackItem);

							if (shareTo.length() == 0)
								shareTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareTo);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				return true;
			}

			// Builds a PendingIntent that makes AudioService play this track, carrying the
			// playlist id, the manager prefix, the title and a nested PendingIntent that loads the
			// saved playlist JSON, and hands it to the cache with the download. Live streams and
			// non-cacheable items are ignored.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackID);
					if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator; with
						// equal intents and the same code, PendingIntent.getService would return
						// the existing token with its old extras instead of a new one.
						int requestCode = IdGenerator.next();

						// the play request that is sent to the AudioService once the item is cached
						Playlist p = playlist;
						String itemTitle = trackItem.title;

						Intent destIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.PLAY",
								null, this, AudioService.class);
						destIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", trackID);
						destIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
						if (p != null)
						{
							destIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_ID", p.id);
						}
						destIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_MANAGER_PREFIX",
								Audio380136_PlaylistManager.getPrefix());
						if ((itemTitle != null) && !itemTitle.isEmpty())
						{
							destIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TITLE", itemTitle);
						}

						// lets the AudioService load the saved playlist if it isn't present
						Intent loadIntent = Audio380136_PlaylistManager.createLoadIntent(this, "Audio380136_playlist.json");
						destIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent destPendingIntent = PendingIntent.getService(this, requestCode, destIntent, 0);

						if (destPendingIntent != null)
						{
							// A bound cache service queues the download directly; otherwise
							// AudioCacheService is started with the uri, the auto-play flag and
							// the PendingIntent as extras.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(trackItem.uri, false, true, destPendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", trackItem.uri);
								cacheIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY_INTENT", destPendingIntent);
								startService(cacheIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}

			case MENU_GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackID);
					if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream())
					{
						// Plain download with no follow-up play, either through the bound service
						// or a DOWNLOAD intent with AUTOPLAY false.
						if (cacheService != null)
						{
							cacheService.download(trackItem.uri);
							return true;
						}

						Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				return true;
			}

			// Needs the bound cache service; without it the entry does nothing.
			case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem trackItem = playlist.getItem(trackID);
					if (trackItem != null)
					{
						cacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				return true;
			}

			// Both play groups start the track through playTrack, which also binds the service if
			// needed.
			case MENU_GROUP_MEDIA_PLAY:
			case MENU_GROUP_PLAYLIST_PLAY:
			{
				playTrack(trackID);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop act only when the service's playlist is this one and the chosen row
			// is its current track; other rows are ignored.
			case MENU_GROUP_MEDIA_PAUSE:
			{
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackID))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case MENU_GROUP_MEDIA_STOP:
			{
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackID))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			// Restart on the current track seeks to 0 and, when the cache is bound, resets the
			// stored progress; on another track only the stored progress is reset, and only with a
			// bound cache. Rows are rebound when anything changed.
			case MENU_GROUP_RESTART:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackID))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(trackID), 0);
						}

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(trackID), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			// Deletes the cached file through the bound service, or by starting AudioCacheService
			// with a DELETE intent.
			case MENU_GROUP_DELETE:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackID);
					if (trackItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(trackItem.uri);
							return true;
						}

						Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", trackItem.uri);
						startService(intent);
						return true;
					}
				}
				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * For the info dialog it copies the trackInfo fields into the view; for the progress dialog it
	 * starts the fetch that will fill them.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Each optional section hides its heading, divider line and text together when its
			// value is null or empty; the title falls back to track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					String labelText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title);

					tv.setText(labelText);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Posted so the saved scroll offset is applied after the dialog has laid
						// out its text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Three fetch paths: a live stream reads its status page with TrackInfoLoader, an
			// asset is read through a file descriptor with AssetTrackInfoTask, and any other uri
			// is read with StreamTrackInfoTask. With no pending item the progress dialog is simply
			// removed.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A uri recorded in lastBadHtml skips the network and opens the dialog with
					// the empty result.
					if (isNewTrackInfoHtml(item.uri))
					{
						pendingItem = item;

						TrackInfoLoader task = new TrackInfoLoader(new TrackInfoLoader.ResultListener()
						{
							@Override
							public void onTrackInfoLoaded(LoadResult info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code)
							{
								// A page that isn't a status page, or that the server refuses, isn't
								// fetched again. The null result that follows opens the plain dialog.
								if ((code == TrackInfoLoader.ERROR_NOT_STATUS_PAGE) || (code == TrackInfoLoader.ERROR_HTTP_STATUS))
									lastBadHtml = url;
							}
						});
						metadataTask = task;
						task.execute(new String[] {item.uri});
						return;
					}

					showTrackInfo(item, LoadResult.empty());
					return;
				}

				pendingItem = item;

				// Shared by the asset and stream tasks; it clears the task state at once and posts
				// the dialog work to the handler.
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						metadataTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									// null info means the file couldn't be read; the item's own title shows.
									trackInfoTitle = ((info != null) && (info.title.length() > 0)) ? info.title : item.title;
									trackInfoAlbum = (info != null) ? info.album : "";
									trackInfoArtist = (info != null) ? info.artist : "";
									trackInfoYear = (info != null) ? info.year : "";
									// File metadata carries no stream status, so the stream
									// section is cleared.
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				if (item.isAsset())
				{
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					metadataTask = task;

					try
					{
						// Example: folder "music" and uri "a.mp3" give the asset path
						// "music/a.mp3"; a null or empty folder uses the uri alone.
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String filePath = ((folder != null) && !"".equals(folder)) ?
								folder + "/" + fileName : fileName;

						// openFd throws IOException when the asset cannot be opened as a file
						// descriptor, handled below.
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
						return;
					}
					catch (IOException e)
					{
						// On failure the dialog still opens through showTrackInfo with null info,
						// so it shows the item's own title and description.
						e.printStackTrace();

						metadataTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}

				StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
				metadataTask = task;
				task.execute(new String[] {item.uri});
				return;
			}

			// No item is pending, so the progress dialog is removed on the next pass of the
			// handler's loop.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * True for a non-null uri that differs from the last rejected status page.
	 */
	private boolean isNewTrackInfoHtml(String uri)
	{
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	/**
	 * Copies an item and its stream status into the trackInfo fields that onPrepareDialog reads;
	 * artist, album and year are reset on every call.
	 */
	private void fillTrackInfo(AudioItem item, LoadResult info)
	{
		String shoutcastText;

		// info is compared by reference to LoadResult.empty(). The empty info takes the plain
		// branch.
		if ((info != null) && (info != LoadResult.empty()))
		{
			// The status block lists online state (non-zero status means online), current and
			// unique listeners, peak, maximum and bitrate, one per line.
			String linefeed = System.getProperty("line.separator");

			// Example: item "Radio X" with song "Song" gives "Radio X", two line separators, then
			// "Song"; an empty song title keeps just "Radio X".
			trackInfoTitle = (info.getSongTitle().length() > 0) ?
					item.title + linefeed + linefeed + info.getSongTitle() :
					item.title;

			// the online status plus the stream's metadata
			shoutcastText = getString(info.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) +
					linefeed +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
					linefeed +
					getString(R.string.metadata_peak_listeners, info.peakListeners) +
					linefeed +
					getString(R.string.metadata_max_listeners, info.maxListeners) +
					linefeed +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			// A null or empty result shows only the item's title with no stream section.
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		// fill in the following values even if they're empty,
		// to make sure previous values don't linger
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task state at once, then on the handler replaces the progress dialog with the
	 * filled info dialog at scroll 0.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult info)
	{
		metadataTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfoHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Marks the track current, checks that the adapter has an item at that index, points the
	 * service at this playlist and sends a play intent with the index. The same intent binds the
	 * service if it is not bound yet.
	 */
	private void playTrack(int trackID)
	{
	    // set the playlist's current track index
	    if (playlist != null)
	    {
	    	playlist.setCurrentIndex(trackID);
	    }

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem requestItem = null;
		if (adapter != null)
			requestItem = (AudioItem) adapter.getItem(trackID);

		// Without an adapter or an item at that index nothing is sent, though the playlist's
		// current index has already moved.
		if (requestItem == null)
			return;

		if (audioService == null)
			return;

		// point the audio service to the playlist
	    audioService.setPlaylist(playlist);
	    audioService.startIndex = 0;
	    audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());

		// tell the audio service to play the track
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", trackID);

		startService(intent);

		// Dropping the cached title view makes the next updateControls refresh the title from the
		// service.
		titleView = null;

		// bind to the AudioService if it hasn't been bound
		if (!serviceBound)
		{
			// Binding with the play intent lets onServiceConnected sync the playlist; when already
			// bound the controls refresh at once.
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateControls();
		}
	}

	@Override
	public final void onItemClick(int trackId)
	{
		// Negative ids are ignored.
		if (trackId < 0)
		{
			return;
		}

		playTrack(trackId);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Names the sound for toasts; callers here pass only the three RingtoneManager types, and any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int stringID;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringID = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringID = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " +
						type);
		}

		return getString(stringID);
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so this is true there.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
				Settings.System.canWrite(this);
	}

	/**
	 * The ringtone menu entry and the ringtone action depend on this; a phone type of
	 * PHONE_TYPE_NONE means no ringtone can be set.
	 */
	private boolean hasTelephony()
	{
		boolean retVal = true;

		TelephonyManager tm = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony. PHONE_TYPE_NONE means no
		// telephony.
		if (tm == null)
		{
			retVal = true;
		}
		else
		{
			retVal = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return retVal;
	}

	/**
	 * Applies the repeat mode to the service, the playlist and the icon, then persists it under
	 * "REPEAT_MODE" with commit, which writes synchronously; a non-empty toastText is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
   		if (audioService != null)
   			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the saved mode with OFF as default. Enum.valueOf never returns null and throws for an
	 * unknown stored name, so the fallbacks below are used only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf
					(
							prefs.getString
							(
									"REPEAT_MODE",
									Playlist.RepeatMode.OFF.name()
							)
					);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode under "PLAYLIST_MODE", with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf
					(
							prefs.getString
							(
									"PLAYLIST_MODE",
									Playlist.ShuffleMode.SEQUENTIAL.name()
							)
					);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Sets the mode on both lists and persists it under "PLAYLIST_MODE". Switching to SHUFFLE
	 * reshuffles ours, and reshuffles the service's only when it does not contain the same tracks
	 * as ours; example: when the service holds the same tracks, only ours is reshuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
	    if (servicePlaylist != null)
	    {
			servicePlaylist.shuffleMode = mode;
			// shuffle the service's list too, unless it is identical to ours
			boolean shuffle = (mode == Playlist.ShuffleMode.SHUFFLE);
			if (shuffle)
			{
				if (playlist != null)
					shuffle = !servicePlaylist.containsSameTracks(playlist);
			}
	    	if (shuffle)
	    		servicePlaylist.shuffle();
	    }
		updateShuffleIcon(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle drawable in iconColor; SHUFFLE keeps the current drawable in
	 * controlColor, so the active mode stands out.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(d);
					color = iconColor;
					break;
				}
				case SHUFFLE:
				{
					color = controlColor;
					break;
				}
				default:
				{
					Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(d);
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the plain repeat drawable in iconColor; ONE_TRACK shows the repeat-one drawable and
	 * ALL_TRACKS the plain one, both ending in controlColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);

		if (icon != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
				{
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					icon.setImageDrawable(d);
					color = iconColor;
					break;
				}
				case ONE_TRACK:
				{
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					icon.setImageDrawable(d);
					color = controlColor;
					break;
				}
				case ALL_TRACKS:
				{
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					icon.setImageDrawable(d);
					icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = controlColor;
					break;
				}
				default:
				{
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					icon.setImageDrawable(d);
					icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Records the text in statusText even when no title view exists, so it is still saved and
	 * compared later.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Caches the elapsed-time view on first use; blinking and updates go through the same field.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * The pause button replaces play only while playing this playlist; in every other case play is
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPause)
			{
				// hide play button
				playButton.setVisibility(View.GONE);
			}
			else
			{
				// show play button
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPause)
			{
				// show pause button
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				// hide pause button
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dispatches player-bar clicks. Play, pause and stop need the bound service; previous and next
	 * fall back to moving the local selection when the service is not playing this playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService == null)
				return;

			// The service receives this playlist each time play is pressed, and the track index is
			// the playlist's current one, or 0 with no playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			// tell the audio service to play the track
			intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);

			startService(intent);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			if (audioService == null)
				return;

			startService(new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService == null)
				return;

			startService(new Intent(audioService.getStopAction(), null,
					this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist it changes track; otherwise only the playlist's
			// current index moves, the rows rebind and nothing plays.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass()));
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two modes with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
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

	/**
	 * Builds the per-track menu; an invalid index or missing playlist leaves it empty. Each
	 * entry's item id is the track index.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
	    if (playlist != null)
	    {
	    	if (playlist.isValidIndex(trackIndex))
	    	{
	    		AudioItem trackItem = playlist.getItem(trackIndex);

	    		if (trackItem != null)
	    		{
	    			String title = trackItem.title;
	    			menu.setHeaderTitle(title);
	    			menu.add(MENU_GROUP_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
	    		}
	    		else
	    		{
    				menu.setHeaderTitle(R.string.audio_context_menu_title);
	    		}

	    		// The ringtone entry also needs telephony; the other entries depend only on their
	    		// flags.
	    		if (ringtoneMenuEnabled && hasTelephony())
	    		{
	    			menu.add(MENU_GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
	    		}
	    		if (notificationMenuEnabled)
	    		{
	    			menu.add(MENU_GROUP_NOTIFY, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
	    		}
	    		if (alarmMenuEnabled)
	    		{
	    			menu.add(MENU_GROUP_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	    		}
	    		if (shareMenuEnabled)
	    		{
	    			menu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
	    		}
	    	}
	    }
	}

	/**
	 * Remembers the request, then either asks for the storage permission, with an explanation
	 * dialog first when Android recommends one, or, with the permission held, sets the sound at
	 * once. A permission answer arrives in onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, the permission is requested again.
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog
				(
					message,
					new DialogInterface.OnClickListener()
					{
						@Override
					    public final void onClick(DialogInterface dialog, int which)
					    {
					    	switch (which)
					    	{
						    	case DialogInterface.BUTTON_POSITIVE:
						    	{
									// Reads pendingRequestCode, which still holds the request
									// remembered above when the user answers.
									ActivityCompat.requestPermissions
									(
										Audio380136.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
									);
						    		break;
						    	}
						    	// Any other button drops the pending request.
						    	default:
						    	{
						    		pendingRequestCode = -1;
						    		pendingTrackIndex = -1;
						    		break;
						    	}
					    	}
					    }
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
				    	{
				    		pendingRequestCode = -1;
				    		pendingTrackIndex = -1;
				    	}
					}
				);
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			// The answer arrives in onRequestPermissionsResult with this request code.
			return;
		}

		// Maps the request code to its RingtoneManager type; an unknown code sets nothing.
		switch (requestCode)
		{
			case REQUEST_PERMISSIONS_RINGTONE:
			{
				setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_PERMISSIONS_NOTIFICATION:
			{
				setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_PERMISSIONS_ALARM:
			{
				setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need for write-settings access; yes opens the system screen for this package
	 * with REQUEST_WRITE_SETTINGS, anything else drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog
		(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Calvitro.DJMAAFKANLAHOFFLINE"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Refuses with a toast in this order: no mounted external storage, no playlist, no item at the
	 * index, a live stream, or a ringtone on a device without telephony. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setItemAsSound(int trackIndex, int soundType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (trackItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (trackItem.type.isLiveStream())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_ITEM", trackItem);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * After the settings screen, a granted write permission resumes the remembered request through
	 * setRingtoneWithPermission; a refusal drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * grantResults is empty when the permission request was interrupted, which counts as a refusal
	 * here. Pending state is cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSIONS_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSIONS_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_PERMISSIONS_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queuing new toasts.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Leaves the elapsed time visible whichever blink phase it stopped in.
	 */
	private void stopTimeBlink()
	{
		if ((timeBlinker != null) && (currentTimeView != null))
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Without the menu item yet, the request is stored and onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			startProgressWhenReady = false;

			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the spinner and any deferred start.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Attaches or updates the adapter, scrolls to the saved list position, then runs pending
	 * auto-play. Auto-play needs both playlist and service; without the service it waits for
	 * onServiceConnected.
	 */
	private void setupPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter
			(
					new PlaylistAdapter
					(
							this,
							this, this,
							playlist,
							R.layout.audio_list_row_audio380136
					)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter !=  null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// show the most recently viewed item in the list
			int savedPosition = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(savedPosition);
    	}

		// auto-play the requested track, or the first one on a fresh start
	    if ((playlist == null) || (audioService == null))
	    	return;

	    // Example: service stopped and autoPlayTrack 2 play track 2; a service playing anything
	    // plays nothing; either way autoPlayTrack resets.
	    if (autoPlayTrack >= 0)
	    {
    		boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
    		if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
    		{
	    		playTrack(autoPlayTrack);
    		}

	   		autoPlayTrack = -1;
	    }
	    else if (autoPlayOnStart)
    	{
    		boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
    		if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
    		{
		    	playTrack(0);
    		}
    	}

	    // Reached only with both playlist and service present, so the fresh-start auto-play is
	    // spent here.
	    autoPlayOnStart = false;
	}

	/**
	 * Stores the first fully visible row (0 when none is) under "listIndex", plus the playlist's
	 * playback state and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (topItem == RecyclerView.NO_POSITION)
	    	topItem = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", topItem);

				if (playlist != null)
				{
					editor.putString("playerState",
							playlist.playbackState.name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}

				editor.commit();
		    }
		}
	}

	/**
	 * True only when the bound service's playlist is the same as this activity's.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((audioService != null) &&
				(playlist != null)) ?
				playlist.isSameAs(audioService.getPlaylist()) : false;
	}

	/**
	 * A file counts only when the cache service is bound, the name is non-empty and the path it
	 * builds exists.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument; cancelling
	 * the dialog reaches cancelListener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, clickListener)
		.setNegativeButton(android.R.string.no, clickListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * Saves the dialog, refresh and title state that onCreate reads back; the info dialog's scroll
	 * offset is read from its view at this moment.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// save state that needs to be restored if the activity is recreated
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();

				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The list position is saved each time the activity pauses.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels a running fetch and drops the item and service references before the base class
	 * tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Back to an expandable playlist: an already expanded one is expanded again, a saved one is
	 * loaded with a maximum age of 86400000 ms.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio380136_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * The playlist travels to the manager through its static current-playlist slot; the intent
	 * only names the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.action.SAVE", null,
				this, Audio380136_PlaylistManager.class);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME",
				"Audio380136_playlist.json");
		Audio380136_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the JSON file with the given maximum age; the receiver adopts a
	 * PLAYLIST_LOADED result and expands on PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.action.LOAD", null,
				this, Audio380136_PlaylistManager.class);
		intent.putExtra
		(
			"com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME",
			"Audio380136_playlist.json"
		);
		intent.putExtra
		(
			"com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge
		);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built without tracks but with the folder, modes and id,
	 * and passes the four resource array ids to expand; SAVE_AFTER_EXPANDING asks it to write the
	 * JSON afterwards. The spinner runs until the receiver sees PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio380136_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio380136/playlist_845055_417767_380136";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio380136_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra
		(
			"com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio380136_track_files
		);
		intent.putExtra
		(
			"com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio380136_track_titles
		);
		intent.putExtra
		(
			"com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio380136_track_descriptions
		);
		intent.putExtra
		(
			"com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio380136_track_types
		);

		// always a relative file name
		intent.putExtra
		(
			"com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME",
			"Audio380136_playlist.json"
		);
		intent.putExtra
		(
			"com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);

		startRefreshProgress();
	}

	// hands a newly loaded playlist to the AudioService, keeping its current track and state
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist.
		if ((audioService == null) || (newPlaylist == null))
			return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			Playlist.prepare();

			// A service list matching the old one needs no index work; a service list that is not
			// the same as the new one is left alone entirely.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				// use the service's index if it still points at the current item;
				// otherwise look the current item up in the new playlist
				int index = servicePlaylist.getCurrentIndex();
				// Example: a service index of 3 that still holds the service's current item stays
				// 3; otherwise the item is looked up in the new list with indexOf, then
				// indexOfUri, and -1 leaves the new list's index unchanged.
				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentTrack = audioService.getCurrentItem();

					if (currentTrack != null)
					{
						index = newPlaylist.indexOf(currentTrack);
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(currentTrack.uri);
						}
					}
					else
					{
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			// The new list takes the service's playback state whenever the service had a list.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		// With no service list, the new playlist is handed over as it is.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded playlist replaces ours with the saved
	 * modes, a missing one triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: the service is updated only when it has
				// no list or still holds the old one.
				boolean updateService = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Modes come from the preferences so a reloaded playlist keeps the user's choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio380136_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the loaded playlist back through the manager.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();
					if ((audioService != null) && isPlayingPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (timeBlinker != null)
								timeBlinker.start();
						}
					}
				}
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing loadable was found, so the playlist is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio380136_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stopped whether or not the manager returned a playlist.
				stopRefreshProgress();
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to update
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// PlaylistStatus.valueOf throws for an unknown status name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							// do nothing
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
						default:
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
	 * Binds AudioService once, registers the three local receivers once, and refreshes the
	 * controls; onStop reverses each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// set the binding flag before binding, so a second bind isn't started
		// before the connection is established
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio380136.AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio380136.SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380136.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio380136.PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Resets or fills the controls even before the service connects.
		updateControls();
	}

	/**
	 * Mirrors AudioService broadcasts into the player bar; every broadcast is ignored while the
	 * service plays a different playlist or none.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED".equals(action))
			{
				String serviceState = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.STATE");

				// Enum.valueOf throws if the state extra is missing or unknown.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);
				switch (state)
				{
					// Preparing shows pause and the new title and rewinds the bar before any
					// position arrives.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;
					}
					// Stopped blanks a real title but leaves the no_track text.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						if ((statusText != null) &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					// Playing reruns updateControls, which also restarts the once-a-second
					// updater.
					case Playing:
					{
						updateControls();

						updatePlayPauseButtons(true);
						stopTimeBlink();

						break;
					}
					// Paused blinks the elapsed time; the updater stops on its own since the
					// service no longer plays.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (timeBlinker != null)
							timeBlinker.start();

						break;
					}
					default:
						break;
				}

				// Rows rebind after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int value = intent.getIntExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setCurrentTimeText(TimeFormatter.format(value));
				}
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.NOW_PLAYING_TEXT");

				// Example: an empty text shows no_track; a text arriving while the service is
				// stopped blanks the title unless it already shows no_track.
				if ((value == null) || (value.length() == 0))
				{
					value = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						value = "";
					}
				}

				setTrackTitle(value);
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED".equals(action))
			{
				// nothing to update
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR".equals(action))
			{
				// A non-null error message replaces the title.
				String message = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds the service, unregisters receivers and drops cached views that
	 * updateControls finds again on the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written before leaving unless the manager is saving or expanding.
		if (playlistExpandable)
		{
			if (!Audio380136_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// stop an asynchronous task
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds also while a bind is still pending, so a connection requested in onStart or
		// playTrack is released.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	// brings the cache states of the playlist's items in line with the files and the player
	final class CacheTask extends AsyncTask
	{
		/**
		 * Set before execute; doInBackground reads the activity's playlist, services and cache
		 * state from the background thread.
		 */
		Audio380136 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			// With no playlist or cache service nothing is checked and the result is false.
			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				// storageReadable decides whether a cached file counts as present; downloadAllowed
				// decides whether queued downloads are restarted.
				boolean storageReadable = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = CachePreferences.isStorageAvailable();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// isCurrentItem is only used together with isCurrentPlaylist, so its value for
					// another playlist never matters.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;

					// Stops early when the task is cancelled.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							boolean isCurrentItem = trackItem.matches(currentItem);

							if (activity.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A saved item whose file vanished loses its saved flag; a
								// DOWNLOADED item not yet saved is marked saved if its file
								// exists, or reset to NONE otherwise.
								if (cacheItem.saved)
								{
									if (!(storageReadable && activity.isCachedFilePresent(cacheItem.filePath)))
									{
										activity.cacheService.setItemSavedFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (storageReadable && activity.isCachedFilePresent(cacheItem.filePath))
									{
										activity.cacheService.setItemSavedFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}

								CacheItem.CacheStatus state = cacheItem.status;
								// A queued, cacheable, non-live item restarts its download when
								// allowed; a PLAYING or STREAMING status left on an item that is
								// not the service's current one becomes STOPPED.
								if (downloadAllowed && (state == CacheItem.CacheStatus.QUEUED))
								{
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
									{
										activity.cacheService.download(trackItem.uri);
									}
								}
								else if (((state == CacheItem.CacheStatus.PLAYING) || (state == CacheItem.CacheStatus.STREAMING)) &&
										(!isCurrentPlaylist || !isCurrentItem))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The service's current item gets STREAMING or PLAYING while playing,
							// PAUSED while paused, and no change in any other state.
							if (isCurrentPlaylist && isCurrentItem)
							{
								CacheItem.CacheStatus newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheStatus.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheStatus.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheStatus.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the file checks run; play states are left as they
					// are.
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							if (activity.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.saved)
								{
									if (storageReadable && activity.isCachedFilePresent(cacheItem.filePath))
									{
										continue;
									}
									activity.cacheService.setItemSavedFlag(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}

									if (storageReadable && activity.isCachedFilePresent(cacheItem.filePath))
									{
										activity.cacheService.setItemSavedFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// The result reports whether any status was changed, for onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Rebinds the rows only if something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
