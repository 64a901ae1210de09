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
import android.graphics.Color;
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
 * Implements the adapter's row click and context menu callbacks, so the PlaylistAdapter built in
 * refreshList passes row taps and long presses back to this activity.
 */
public class Audio380131 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnRowClickListener, PlaylistAdapter.ContextMenuListener
{

	private static boolean firstLaunch = true;
	/**
	 * One checker is shared by every instance of this screen and is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Starts at -1 as a "not fetched yet" marker; onCreate fills it from AppInfo, and the share
	 * actions use it to put the app's name into the fallback text.
	 */
	int appId = -1;
	/**
	 * The trackInfo strings hold the text shown in dialog 2. They are saved in onSaveInstanceState
	 * and read back in onCreate so a showing info dialog can be refilled after the activity is
	 * recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private int toolbarColor;
	/**
	 * The track whose info is loading while progress dialog 3 is up. A non-null value at save time
	 * is stored, and onCreate then treats the restore as a pending info request.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so onDestroy and the progress dialog's cancel listener can
	 * cancel it.
	 */
	LoadTrackInfoTask metadataTask;
	/**
	 * The last text passed to setTrackTitle. Several branches compare it with the no_track string
	 * before deciding whether to overwrite or blank the title.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcast;
	private final Handler handler = new Handler();
	/**
	 * The last stream url whose info request reported a non-status page or an HTTP status error;
	 * isNewUrl refuses exactly this url so the same stream is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the manager service instead of being built in place; it
	 * decides loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; the first autoplay
	 * check that finds both list and service clears it.
	 */
	private boolean autoPlayFirst;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh entry, or when that entry was removed;
	 * showRefreshing remembers a spinner request made while this is still null.
	 */
	private MenuItem refreshItem;
	private AudioService audioService;
	private boolean showRefreshing;

	/**
	 * Keeps the refresh entry in the options menu; set when the list is expandable and saved
	 * across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while the info dialog is open; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, captured on save and reapplied by a posted scroll in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The list shown here. It may become the very object the service holds, when
	 * onServiceConnected finds the service already has a list that isSameAs this one.
	 */
	private Playlist playlist;

	private AudioCacheService cacheService;
	private AudioCacheApi cacheApi;


	/**
	 * The pending sound request, where -1 means none and types 1, 2 and 3 mean ringtone,
	 * notification and alarm. With pendingTrackIndex it survives the permission prompt and the
	 * round trip to the write-settings screen.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both start as the same ARGB value and are replaced by applyThemeColors; active tints the
	 * transport controls, inactive tints shuffle and repeat when they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;


	/**
	 * Set by onServiceConnected and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;

	private SeekBar seekBar;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind a second time and onStop still unbinds a request that has not connected yet.
	 */
	private boolean bindPending = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	/**
	 * Flipped by each blinker tick, so the current time alternates between shown and hidden.
	 */
	private boolean timeVisible = false;
	private ImageButton pauseButton;
	/**
	 * Set when the framework asks to retain an instance across a configuration change and cleared
	 * in onPause.
	 */
	private boolean retainingInstance;
	private int lastRotation = -1;
	/**
	 * Track index taken from the starting intent's AutoPlayTrack extra, where -1 means none; it is
	 * cleared once autoplay has been considered.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When the playback service connects, this adopts or installs the playlist, restores the
	 * paused blink and runs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder playbackBinder = (ServiceBinder)binder;
			// The binder carries a reference to the running service; the cast assumes that service
			// is an AudioService.
			audioService = (AudioService)playbackBinder.serviceReference.get();
			serviceBound = true;
			updateControls();
			// While this playlist is paused in the service, the time blinks, as in the
			// Paused case of AudioServiceReceiver.
			if (audioService != null && isPlayingPlaylist())
			{
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			// If the service holds no tracks it is given this list without autoplay. If it already
			// holds the same list, this activity adopts the service's object, so the rows and the
			// service share one current index and playback state.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// The adapter has to be pointed at the adopted object as well, or its rows
					// would keep showing the old list's index and state.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}

				}

				// Autoplay is allowed only when the service is stopped, or paused on another list.
				// For example, if the service is paused on this same list, samePlaylist is true
				// and mayAutoPlay is false, so the paused track is not restarted, yet both flags
				// are still cleared.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					if (mayAutoPlay)
					{
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
			// The indicators are refreshed from the stored modes once the service is there.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg)
		{
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;

	/**
	 * On connect this keeps the cache service, then calls setCurrentFile and mergeCacheFile in
	 * that order with two fixed file names.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder cacheBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)cacheBinder.serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio380131_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg)
		{
			cacheBound = false;
			// Dropped together with the binding.
			cacheApi = null;
		}
	};

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Builds the controls, restores saved dialog and menu state, reads the autoplay extras and
	 * then either starts a manager load or builds the playlist directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio380131_activity_title);

		// The controls come from a stub; with no stub in the layout the lookups below simply find
		// whatever the layout already has.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id given in their layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}


		// The play and pause buttons are cached in fields because setPlayingState toggles them on
		// every state change; the other controls only need their listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when only the adapter's
		// contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		// Fetched only once, as -1 is the unset marker.
		if (appId == -1)
			appId = AppInfo.getAppId(this);

		// True when the info dialog was showing or an info load was in flight at save time; it
		// makes the playlist load below pass 0 as its maximum age.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title text back into the title line right away.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// A spinner request that could not be shown because the menu item did not exist yet;
			// onCreateOptionsMenu applies it.
			showRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// AutoPlayTrack picks a track to start, and fromNotification blocks the first-track
		// autoplay.
		Intent startingIntent = getIntent();
		boolean fromNotification = false;
		if (startingIntent != null)
		{
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
		}


		// For example, a first launch from the launcher gives true, a launch from the notification
		// gives false, and any recreation with saved state gives false.
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		final int trackTypesResId = R.array.Audio380131_track_types;
		final int tracksResId = R.array.Audio380131_track_files;
		final int titlesResId = R.array.Audio380131_track_titles;
		final int descriptionsResId = R.array.Audio380131_track_descriptions;

		// When the manager is not already loading this list, an expandable list is loaded from its
		// saved file and anything else is built from the resource arrays at once.
		if (!Audio380131_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, trackTypesResId, tracksResId);
			if (playlistExpandable)
			{
				needRefresh = true;
				// 24 * 60 * 60 * 1000 gives 86,400,000 milliseconds; 0 is passed instead when an
				// info dialog was involved at save time.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);  // 24 hours
			}
			else
			{
				// This path uses the same folder, source and id as expandPlaylist.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.folder = "Audio380131/playlist_845055_417767_380131";
				pe = pe.addTracks(this, tracksResId, titlesResId, descriptionsResId, trackTypesResId);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.id = getClass().getName();
				// refreshList installs the adapter and may also start autoplay if the service is
				// already bound.
				playlist = pe.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is still loading, the flags come from saved state on recreation
			// and are only computed on a fresh start; the spinner is requested if the manager is
			// expanding.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, trackTypesResId, tracksResId);
			}
			if (Audio380131_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			// Kept in lastRotation.
			int rotation = display.getRotation();
			lastRotation = rotation;
		}
		// 0xffffffff is the value that makes applyThemeColors take its colours from the toolbar
		// theme instead of using the given one.
		applyThemeColors(0xffffffff);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; anything else plays that
	 * row.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Asks the manager service to load the saved playlist file no older than maxAge milliseconds.
	 * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent serviceIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.action.LOAD", null, this, Audio380131_PlaylistManager.class);
		serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380131_playlist.json");
		serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Starts a fresh expansion of the resource arrays in the manager service, which saves the
	 * result and announces it with PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		final int trackTypesResId = R.array.Audio380131_track_types;
		final int tracksResId = R.array.Audio380131_track_files;
		final int titlesResId = R.array.Audio380131_track_titles;
		final int descriptionsResId = R.array.Audio380131_track_descriptions;

		// The application context keeps the service intent independent of this activity instance.
		Intent serviceIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio380131_PlaylistManager.class);
		final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.folder = "Audio380131/playlist_845055_417767_380131";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.id = getClass().getName();
		// The playlist is built here without tracks; it carries folder, source, modes and id to
		// the manager, while the track arrays travel as resource ids in the intent.
		Audio380131_PlaylistManager.setCurrentPlaylist(pe.build());
		serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID", tracksResId);
		serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380131_playlist.json");
		// Since the manager saves after expanding, the PLAYLIST_EXPANDED branch does not call
		// savePlaylist again.
		serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// Shows the spinner now or, if the menu is not built yet, marks it for
		// onCreateOptionsMenu.
		updateRefreshItem();
	}

	/**
	 * The list is handed over through the manager's static setter before the SAVE intent starts,
	 * so the service finds it when it handles that intent.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.action.SAVE", null, this, Audio380131_PlaylistManager.class);
		serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380131_playlist.json");
		Audio380131_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * The gate for most control updates: it is false while unbound, with no list, or when the
	 * service holds a different list.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Binds to the playback service if no bind is active or pending, registers the three local
	 * receivers only when they are not already registered, and refreshes the controls; onStop
	 * undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			// BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected
			// finishes the setup.
			Intent serviceIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			// Playback state, now-playing text, position, track change and error broadcasts all go
			// to one receiver, which sorts them by action.
			IntentFilter filter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED");

			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED");

			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Ringtone results and errors have their own receiver.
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
			// All five playlist manager outcomes go to PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.broadcast.ERROR");


			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcast.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Run before the service connects, this shows the idle state until onServiceConnected
		// calls it again.
		updateControls();
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds,
	 * unregisters the receivers and drops the cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio380131_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindPending covers a bindService call whose connection has not arrived yet; that binding
		// still has to be released here.
		if (serviceBound || bindPending)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// Cleared so later code looks these views up again instead of writing to stale references.
		titleView = null;
		seekBar = null;
		// Also clears any pending spinner request.
		hideRefreshItem();
	}

	/**
	 * Cancels an info load still running and drops the item and service references before the
	 * framework teardown.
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Loads the ad again into the same container when the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Play hands this list to the service and starts it at the list's current index. Pause and
	 * stop go straight to the service. Prev and next go to the service only while it plays this
	 * list; otherwise they just move the local index and redraw. The indicators toggle shuffle and
	 * cycle repeat.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		final int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// The service always receives this list before play, so play starts this screen's
				// tracks even if another list was loaded.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, index 0 is sent.
				serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
				return;
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				return;
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				return;
			}
		}
		else if (viewId == R.id.prev)
		{
			// Without the service playing this list, nothing starts; only the highlighted row
			// changes.
			if (isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				return;
			}
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			Playlist.ShuffleMode newMode, shuffleMode = getShuffleMode();
			String toastMessage = "";
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				newMode = Playlist.ShuffleMode.SHUFFLE;
				toastMessage = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastMessage = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(newMode, toastMessage);
			return;
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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
			return;
		}

	}

	/**
	 * Turns the playback service's broadcasts into control updates, but only while the service is
	 * playing this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about a different list are dropped, so another screen's playback never
			// changes these controls.
			if (!isPlayingPlaylist())
				return;

			if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED".equals(action))
			{

				String stateName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.STATE");

				// Enum.valueOf throws on a missing or unknown state name, so the broadcast has to
				// carry a valid PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					case Stopped:
					{//idle
						// Stopped resets the seek bar and time, shows the play button, stops the
						// blink and blanks the title unless it already reads no_track.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayingState(false);
						resetBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Preparing:
					{//waiting
						// Preparing shows the now-playing text and the pause button, with position
						// reset to zero.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayingState(true);
						resetBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						// Playing runs updateControls, which also starts the one-second progress
						// updater.
						updateControls();
						setPlayingState(true);
						resetBlink();
						break;
					}
					case Paused:
						// Paused shows the play button and starts blinking the current time until
						// resetBlink stops it.
						setPlayingState(false);
						if (blinker != null)
							blinker.start();
						break;
					default:
						break;
				}

				// Every state change redraws the rows, since the adapter shows each track's
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are skipped while the seek bar is not cached, as after onStop.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = null;

				nowPlaying = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A text that arrives while the service is stopped
				// is replaced by a blank, unless the title already reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR".equals(action))
			{
				// The error text takes the place of the title.
				String errorMsg = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ERROR_MESSAGE");
				if (errorMsg != null)
				{
					setTrackTitle(errorMsg);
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
	 * Applies the playlist manager's results: a loaded or expanded list replaces the current one,
	 * a failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the list is replaced. It is false with no service, true when the
				// service has no list, true when the service's list isSameAs ours, and false when
				// the service holds a different list.
				boolean setCurrentPlaylist = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				// The stored modes are read first and forced onto the new list, so a reloaded file
				// cannot undo the user's shuffle or repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio380131_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keeps the service's current track where the lists match before the list
					// itself is handed over.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is written back straight away.
					savePlaylist();

					if (setCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();
					// Restores the paused blink, as onServiceConnected does.
					if (audioService != null && isPlayingPlaylist())
					{
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}

			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing saved could be loaded, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean setCurrentPlaylist = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio380131_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (setCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				hideRefreshItem();
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorStatus = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS");
				if (errorStatus != null)
				{
					// valueOf throws on an unknown status name. Only an expansion error needs the
					// spinner stopped.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();

				// Callers pass the playlist field itself, so this compares the service's list with
				// the new one. When they do not match but are the same list, the current track is
				// carried over.
				if (!oldPlaylist.matches(playlist))
				{
					if (!oldPlaylist.isSameAs(newPlaylist))
					{
						// A list that is not the same one stays with the service untouched; this
						// method returns without handing anything over.
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					// The old index is trusted only if it still points at the service's current
					// item; otherwise the item is searched for, first as an item and then by uri.
					// For example, if the service plays the item with uri X and X sits at index 5
					// in the new list, index becomes 5.
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();
						if (track != null)
						{
							index = newPlaylist.indexOf(track);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(track.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// When no valid index is found, the new list keeps whatever current index it
					// already had.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so its rows show playing
				// or paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}


	/**
	 * Keeps the share entry as an always-shown action when sharing is enabled, and keeps the
	 * refresh entry only when the list can be refreshed, applying a spinner request made earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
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

		if (needRefresh)
		{
			// Kept so updateRefreshItem and hideRefreshItem can swap its action view later.
			refreshItem = menu.findItem(R.id.refresh);
			if (showRefreshing)
			{
				updateRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes each time the menu opens.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu sm = shuffleMenu.getSubMenu();
			if (sm != null)
			{
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = sm.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu sm = repeatMenu.getSubMenu();
			if (sm != null)
			{
				// Off is checked unless the stored mode says otherwise.
				int id = R.id.repeat_mode_off;  // default is repeat is off
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = sm.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh re-expands the list after saving the scroll position. Share builds its text from the
	 * service's track, then the local current track, then the app name. The mode entries change
	 * shuffle and repeat, and stop is sent to the service.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent shareIntent = null;
		String shareText = null;
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
				savePrefs();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				shareText = "";

				// For example, a now-playing text "Song" and a shareable uri "u" give the
				// listening_to text for "Song", then a space, then "u". The no_track text is never
				// shared as a title.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Nothing to share from either source, so the app name is used instead.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle entries leave handled false, so the base class also sees them after
				// the mode is set.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat entries change the mode only when a playlist exists; otherwise they fall
			// through to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// This entry only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Builds "title (artist, album, year)" with empty parts and separators skipped, adds the uri
	 * when the item is shareable, and wraps the whole in listening_to. For example, title "A", no
	 * artist, album "B" and year "1999" give "A (B, 1999)". An item without a title falls back to
	 * its uri, and an item with neither gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem current)
	{
		String nowPlaying = "";
		if (current != null && current.title != null && current.title.length() > 0)
		{
			String artistName = current.artist;
			String albumName = current.album;
			String year = current.year;
			boolean hasArtist = artistName != null && artistName.length() > 0;
			boolean hasAlbum = albumName != null && albumName.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			nowPlaying = current.title;
			if (hasArtist || hasAlbum || hasYear)
			{
				nowPlaying += " (";
				if (hasArtist)
				{
					nowPlaying += artistName;
					if (hasAlbum)
					{
						nowPlaying += ", " + albumName;
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += ", " + year;
					}
				}
				else if (hasAlbum)
				{
					nowPlaying += albumName;
					if (hasYear)
					{
						nowPlaying += ", " + year;
					}
				}
				else if (hasYear)
				{
					// artist/album empty and year not
					nowPlaying += year;
				}
				nowPlaying += ")";
			}

			if (current != null && current.isShareable())
			{
				if (nowPlaying.length() > 0)
				{
					nowPlaying += " ";
				}
				nowPlaying += current.uri;
			}
		}
		else
		{
			String uri = current != null ? current.uri : null;
			if (uri != null && uri.length() > 0)
			{
				nowPlaying = current.uri;
			}
		}
		// An empty result stays empty, so callers can substitute their own fallback.
		if (nowPlaying.length() > 0)
		{
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}
		return nowPlaying;
	}

	/**
	 * The group id of each entry selects the action and the item id carries the track index: group
	 * 1 ringtone, 2 notification, 3 alarm, 4 share and 6 info. onContextItemSelected relies on
	 * this numbering.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int id)
	{
		if (playlist != null && playlist.isValidIndex(id))
		{
			AudioItem item = playlist.getItem(id);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only when the device reports a phone radio.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches a context menu choice by group id, using the item id as the track index. Groups 1
	 * to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 play, pause, stop, rewind or manage
	 * downloads; any other group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}
		final int type = item.getGroupId();
		switch (type)
		{
			case 1:
			{  // ringtone
				if (ringtoneEnabled)
				{
					// Write-settings access is obtained first; requestSetSound then handles the
					// storage permission.
					if (canWriteSettings())
					{
						requestSetSound(1, id);
					}
					else
					{
						requestWriteSettings(1, id);
					}
				}
				break;
			}
			case 2:
			{  // notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSound(2, id);
					}
					else
					{
						requestWriteSettings(2, id);
					}
				}
				break;
			}
			case 3:
			{  // alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSound(3, id);
					}
					else
					{
						requestWriteSettings(3, id);
					}
				}
				break;
			}
			case 4:
			{  // share
				if (shareEnabled)
				{
					Intent shareIntent = null;
					// Uses the same text builder as the options menu share, with the app name as
					// the fallback.
					if (playlist != null)
					{
						AudioItem current = playlist.getItem(id);
						if (current != null)
						{
							String nowPlaying = buildNowPlayingText(current);

							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
				break;
			}

			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Dialog 3 is the progress dialog, and onPrepareDialog starts the load for
						// pendingItem.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
			{  // download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Two separate codes from IdGenerator.next keep the play and load
						// PendingIntents apart. The play intent carries the track index, the
						// playlist id, the manager prefix and a PendingIntent that reloads the
						// playlist file. It is handed to the cache service with the download.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_MANAGER_PREFIX", Audio380131_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TITLE", title);
						}
						Intent loadIntent = Audio380131_PlaylistManager.createLoadIntent(this, "Audio380131_playlist.json");
						// The load intent gets its own fresh request code, so it does not take the
						// place of the play PendingIntent.
						playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// A bound cache service gets the download directly; otherwise the same
							// request goes to the service as a DOWNLOAD intent.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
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
				break;
			}
			case 12:
			{  // download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13:
			{  // cancel download
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
			{  // pause
				// Pause is sent only when the chosen row is the current track of the list the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case 17:
			{  // stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case 18:
			{  // rewind to start
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the track being played the player seeks to 0 and its cached progress is
					// reset; for any other track only the cached progress is reset, and only with
					// a bound cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(id), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(id), 0);
						changed = true;
					}
					// Rows are redrawn only when something was reset.
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{  // delete download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sends the item to the ringtone service with the playlist folder and the sound type, where
	 * type is 1 ringtone, 2 notification or 4 alarm. Mounted external storage is required. Live
	 * streams are refused, and a ringtone is refused on a device without a phone radio; the
	 * outcome returns by broadcast to SetRingtoneReceiver.
	 */
	private void setSound(int id, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				final AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only 1, 2 and 4 are valid. Any other value, including the alarm's menu code 3, throws, so
	 * callers map alarm to 4 first.
	 */
	private String getTypeLabel(int type)
	{
		int typeResId = 0;
		switch (type)
		{
			case 1:
				typeResId = R.string.ringtone;
				break;
			case 4:
				typeResId = R.string.alarm_sound;
				break;
			case 2:
				typeResId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeResId);
	}

	/**
	 * Moves the local current index first, then asks the service to play that index. If the
	 * adapter has no item there, or no service is bound, only the index moves.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item == null)
			return;

		if (audioService != null)
		{
			// The service always receives this list, even when it was playing another.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Clearing titleView makes updateControls replace the title with the new track's text.
			titleView = null; // force getting the title
			// When not yet bound, the play intent is also used to bind, and onServiceConnected
			// refreshes the controls later.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * Saves the scroll position, playback state and current index every time the activity leaves
	 * the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePrefs();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, and dialog 3, the progress dialog, starts the
	 * info load for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Each optional section, meaning its heading, divider and text, is shown only when
				// its string is non-empty; the title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View v1, v2;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					v1 = trackInfoView.findViewById(R.id.artist_heading);
					v2 = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (v1 != null)
						{
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null)
						{
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v1 != null)
						{
							v1.setVisibility(View.GONE);
						}
						if (v2 != null)
						{
							v2.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					v1 = trackInfoView.findViewById(R.id.album_heading);
					v2 = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (v1 != null)
						{
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null)
						{
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v1 != null)
						{
							v1.setVisibility(View.GONE);
						}
						if (v2 != null)
						{
							v2.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					v1 = trackInfoView.findViewById(R.id.year_heading);
					v2 = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (v1 != null)
						{
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null)
						{
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v1 != null)
						{
							v1.setVisibility(View.GONE);
						}
						if (v2 != null)
						{
							v2.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
					v2 = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (v1 != null)
						{
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null)
						{
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v1 != null)
						{
							v1.setVisibility(View.GONE);
						}
						if (v2 != null)
						{
							v2.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					v1 = trackInfoView.findViewById(R.id.description_heading);
					v2 = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (v1 != null)
						{
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null)
						{
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the text has been laid
								// out; done directly it would have no content height to scroll
								// into.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (v1 != null)
						{
							v1.setVisibility(View.GONE);
						}
						if (v2 != null)
						{
							v2.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// A live stream is queried with TrackInfoLoader unless its url is the one
					// remembered as bad, in which case the dialog opens at once with an empty
					// result.
					if (item.type.isLiveStream())
					{
						if (isNewUrl(item.uri))
						{
							pendingItem = item;
							TrackInfoLoader.ResultListener listener =
									new TrackInfoLoader.ResultListener()
									{
										@Override
										public void onTrackInfoLoaded(LoadResult info)
										{
											showTrackInfo(item, info);
										}

										@Override
										public void onError(String url, int code)
										{
											// A url that answered without a status page is
											// remembered so the next request for this stream skips
											// the fetch. onTrackInfoLoaded(null) follows.
											if (code == TrackInfoLoader.ERROR_NOT_STATUS_PAGE || code == TrackInfoLoader.ERROR_HTTP_STATUS)
												lastBadHtml = item.uri;
										}
									};
							TrackInfoLoader task = new TrackInfoLoader(listener);
							metadataTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, LoadResult.empty());
						}
					}
					else
					{
						pendingItem = item;
						// For files the callback ignores the info it receives and passes
						// LoadResult.empty(), so the dialog shows only the item's own title and
						// description.
						TrackInfoCallback listener =
								new TrackInfoCallback()
								{
									@Override
									public void onTrackInfo(TrackInfo info)
									{
										showTrackInfo(item, LoadResult.empty());
									}
								};
						if (item.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							metadataTask = task;
							try
							{
								String fileName = item.uri;
								// Asset names are relative to the playlist folder. For example,
								// folder "F" and uri "a.mp3" open "F/a.mp3".
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								{
									fileName = playlist.folder + "/" + fileName;
								}
								task.execute(getAssets().openFd(fileName));
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
							metadataTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// With no pending item there is nothing to load, so the progress dialog is
					// removed in a posted step.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Clears the task references at once, then on the main thread swaps the progress dialog for
	 * the info dialog.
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
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					// A newly loaded dialog always starts at the top; only a restored one gets its
					// saved scroll.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, LoadResult info)
	{
		String shoutcastText;
		// Stream status is added only for a non-null result other than the LoadResult.empty()
		// instance. In that case the title gets the current song after a blank line. Artist, album
		// and year are always cleared.
		if (info != null && info != LoadResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// Any non-zero status counts as online. The lines then give current and unique
			// listeners, the peak, the maximum and the bitrate, one per line.
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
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
	 * Creates dialog 2, the track info, and dialog 3, the progress spinner; other ids go to the
	 * base class.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog = null;
		switch (dialogId)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog either way clears the flag, so a later
								// recreation does not reopen it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only acts while a load is running; it stops the task and
						// removes the dialog so it is created fresh next time.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The request codes are the pending types 1, 2 and 3; alarm's 3 is mapped to setSound type 4.
	 * The pending request is cleared after any result, including codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Records the request, then checks the storage write permission. If the permission is missing,
	 * a rationale dialog or a direct prompt follows and onRequestPermissionsResult continues. If
	 * it is already granted, setSound runs at once, alarm 3 mapped to 4, and the pending state is
	 * cleared.
	 */
	private void requestSetSound(final int type, int index)
	{
		pendingRequestType = type;
		pendingTrackIndex = index;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		String permissionRationale = getString(R.string.file_save_permission_request);

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showConfirmDialog(permissionRationale, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType is the request code, so
								// onRequestPermissionsResult can tell which sound was asked for.
								ActivityCompat.requestPermissions(Audio380131.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{permission}, type);
			}
		}
		else
		{
			switch (type)
			{
				case 1:
					setSound(index, 1);
					break;
				case 2:
					setSound(index, 2);
					break;
				case 3:
					setSound(index, 4);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Request code 50 is the return from the write-settings screen. If access is now granted, the
	 * pending request goes on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestType != -1 && pendingTrackIndex != -1)
					{
						requestSetSound(pendingRequestType, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		// The base class sees every result as well.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the request, then asks for confirmation before opening the system write-settings
	 * screen for this app. A refusal or cancel clears the request, and onActivityResult continues
	 * after code 50.
	 */
	private void requestWriteSettings(final int type, int index)
	{
		pendingRequestType = type;
		pendingTrackIndex = index;
		String permissionRationale = getString(R.string.write_settings_permission_request);
		showConfirmDialog(permissionRationale, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.Calvitro.DJMAAFKANLAHOFFLINE"));
						Audio380131.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before Android 6.0 there is no separate write-settings grant, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}


	/**
	 * The same listener serves both buttons; it tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
	 * saved by savePrefs.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio380131);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}


		// Autoplay needs both a playlist and a bound service, so whichever arrives last triggers
		// it, here or in onServiceConnected. It plays only when the service is stopped, or paused
		// on another list, and clears both flags either way.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * A single Toast object is reused with its text replaced, so quick mode changes do not queue
	 * one message after another. Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * An expandable list is brought up to date on return: an EXPANDED status expands again, a
	 * SAVED status reloads with a one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio380131_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * The value 0xffffffff means take the primary text colour of the toolbar theme; if no toolbar
	 * theme resolves, the previous activeColor stays. The inactive colour is derived from the
	 * active one, and both are applied to the controls.
	 */
	private void applyThemeColors(int defaultActiveColor)
	{
		if (defaultActiveColor == 0xffffffff)
		{
			int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				defaultActiveColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = defaultActiveColor;
			}
		}
		else
		{
			activeColor = defaultActiveColor;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			// Without a toolbar theme, inactive equals active, so the off indicators look the same
			// as the on ones.
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView image;
		image = (ImageView)findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(activeColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(activeColor);
		}

		image = (ImageView)findViewById(R.id.prev);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}



		timeView = (TextView)findViewById(R.id.time_total);
		if (timeView != null)
		{
			timeView.setTextColor(activeColor);
		}
	}

	/**
	 * A white swatch leaves the controls background unchanged. A white title colour is 0xffffffff,
	 * which makes applyThemeColors fall back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor)
	{
		if (color != Color.WHITE)
		{
			toolbarColor = color;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleTextColor);
		// apply title with title_text_color from swatch or use built in theme default
	}

	/**
	 * Marks that an instance is being retained across a configuration change; onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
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

	/**
	 * Writes the same keys that onCreate reads back. The info dialog's scroll is read live from
	 * its view, so the position at save time is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showRefreshing);

		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio380131_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * False for null and for the url remembered as bad; any other url counts as new.
	 */
	private boolean isNewUrl(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Maps the cache path to a file through the cache service and checks that the file exists; it
	 * is false without a bound cache service or with an empty path.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so onSaveInstanceState still
	 * keeps the text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setPlayingState(boolean playing)
	{
		// The pause button is shown only when playing and the service plays this list; the two
		// buttons are always shown one at a time.
		boolean showPause = playing && isPlayingPlaylist();
		// update playing state
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With no menu item yet, this only records the request in showRefreshing for
	 * onCreateOptionsMenu.
	 */
	private void updateRefreshItem()
	{
		boolean haveRefreshItem = refreshItem != null;
		if (haveRefreshItem)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
		showRefreshing = !haveRefreshItem;
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		showRefreshing = false;
	}

	/**
	 * With no TelephonyManager available, the device is assumed to have a phone radio.
	 */
	private boolean hasPhoneService()
	{
		boolean isPhone = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
		{
			isPhone = true;
		}
		return isPhone;
	}

	private void resetBlink()
	{
		// Stops the blink and forces the time visible, but only once the time view has been
		// cached.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current time between visible and invisible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
							{
								@Override
								public void run()
								{
									if (currentTimeView != null)
									{
										currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
										timeVisible = !timeVisible;
									}
								}
							}
	);

	/**
	 * Refreshes the seek bar and time from the service and posts itself again one second later
	 * while the service is playing, so pausing ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int pos = audioService.getPosition();
				// -1 from the service means no position, shown as 0:00.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Looks the seek bar up again each time. If the service plays this list, it loads duration,
	 * position and title, starts the progress loop when playing and attaches a seek listener.
	 * Otherwise it disables and resets every control and redraws the rows.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// An existing title, such as an error message, is replaced only when no title
					// view is cached yet or the title is unset or reads no_track.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					// A duration of -1 is shown as 0:00.
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A fresh listener replaces the old one on each call. Only touches by the user
				// seek the player, and only while it plays this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});


				setPlayingState(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayingState(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the list's playback
	 * state and current index. commit writes synchronously.
	 */
	private void savePrefs()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						int currentPosition = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentPosition);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The named file holds the shuffle and repeat modes, separate from the per-activity
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioActivity", MODE_PRIVATE);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// Shuffle on only changes the tint and keeps the current drawable.
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

					break;
				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ONE_TRACK:
				{
					// One-track repeat uses its own icon; off and all-tracks share the plain
					// repeat icon and differ in tint.
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					// This second filter replaces the first, so all-tracks ends up with the active
					// tint.
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * The stored preference decides, defaulting to OFF. valueOf throws on an unknown stored name.
	 * The list, service and OFF fallbacks only run if no preference file is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeStr);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator, stores it, then
	 * shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Shuffles the local list when turning shuffle on. The service's list is shuffled as well
	 * unless it holds the same tracks as the local list, so a list shared by both is not shuffled
	 * twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean isNewShuffle = playlist != null ? !serviceList.containsSameTracks(playlist) : true;
				if (isNewShuffle)
				{
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Runs on a background thread and returns whether any cache entry changed, so
		 * onPostExecute redraws only when needed.
		 */
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			if (playlist != null && cacheService != null)
			{
				boolean cacheUsable = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = CachePreferences.isStorageAvailable();
				if (audioService != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// With another list playing, current is an empty item, so no row of this list
					// counts as current.
					AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track == null)
						{
							continue;
						}
						String uri = track.uri;
						boolean isCurrent = track.matches(current);
						if (cacheService.containsItem(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);
							// A saved entry loses its flag when caching is off or its file is
							// gone.
							if (cacheItem.saved)
							{
								if (!(cacheUsable && isCachedFileAvailable(cacheItem.filePath)))
								{
									cacheService.setItemSavedFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								if (cacheUsable && isCachedFileAvailable(cacheItem.filePath))
								{
									cacheService.setItemSavedFlag(uri, true);
								}
								else
								{
									cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
							CacheItem.CacheStatus state = cacheItem.status;
							// Queued downloads resume only when storage is available, and never
							// for live streams.
							if (downloadAllowed && state == CacheItem.CacheStatus.QUEUED)
							{
								if (track.isCacheable() && !track.type.isLiveStream())
								{
									cacheService.download(track.uri);
								}
							}
							else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent))
							{
								cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}
						// The service's current track of this list takes the service's state:
						// STREAMING or PLAYING while playing, PAUSED while paused.
						if (samePlaylist && isCurrent)
						{
							if (audioService.isPlaying())
							{
								cacheService.setItemStatus(uri, audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								changed = true;
							}
							else if (audioService.isPaused())
							{
								cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (cacheService.containsItem(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.saved)
								{
									if (cacheUsable && isCachedFileAvailable(cacheItem.filePath))
									{
										continue;
									}
									cacheService.setItemSavedFlag(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}
									if (cacheUsable && isCachedFileAvailable(cacheItem.filePath))
									{
										cacheService.setItemSavedFlag(uri, true);
									}
									else
									{
										cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the rows only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Boolean changed)
		{
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
