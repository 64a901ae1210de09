/*
 * Runs a playlist screen: it builds or loads the track list, binds to AudioService to play it, and
 * mirrors the service's state in the controls, seek bar and list. A fixed list is built straight
 * from resource arrays. An expandable one comes from Audio380134_PlaylistManager, which is started
 * by intents and answers with local broadcasts that PlaylistManagerReceiver turns into
 * adoptManagerPlaylist calls. The service is bound in onStart and unbound in onStop, and both
 * receivers are registered and dropped in the same pair, so broadcasts reach the screen only while
 * it is started. Shuffle and repeat live in a preferences file and are pushed to both this
 * screen's and the service's playlist. Long-press menus set sounds through a write-settings, then
 * storage, permission chain, and open a track-info dialog fed by background loader tasks.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio list screen "DJ Mix 9". Its track-info callbacks are the top-level classes
 * Audio380134TrackInfoResultListener, Audio380134TrackInfoReadyCallback,
 * Audio380134EmptyTrackInfoRunnable and Audio380134UnableToGetTrackInfoRunnable.
 */
public class Audio380134 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for showDialog and onCreateDialog: 2 is the finished info dialog, and 3 is the progress
	 * dialog, whose preparation in onPrepareDialog starts the load.
	 */
	static final int DIALOG_TRACKINFO = 2;
	static final int DIALOG_GETTINGTRACKINFO = 3;
	/**
	 * Permission request codes; they are also the ringtone-type cases of setRingtoneWithPermission.
	 */
	private static final int REQ_CODE_SET_RINGTONE = 1;
	private static final int REQ_CODE_SET_NOTIFICATION = 2;
	private static final int REQ_CODE_SET_ALARM = 3;
	private static final int REQ_CODE_SET_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Keys in the shared audio preferences file; the stored values are the name() of a RepeatMode
	 * or ShuffleMode and are read back with valueOf.
	 */
	private static final String PREF_REPEATMODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLEMODE = "PLAYLIST_MODE";
	/**
	 * File name handed to the playlist manager for both load and save, so a saved copy is found
	 * again on the next open.
	 */
	private static final String PLAYLIST_FILE = "Audio380134_playlist.json";
	/**
	 * Set as the folder of every expanded playlist; loadTrackInfo and setRingtone read it back as
	 * playlist.folder.
	 */
	private static final String PLAYLIST_FOLDER = "Audio380134/playlist_845055_417767_380134";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before widening; it is the oldest
	 * saved playlist a fresh open or restart accepts.
	 */
	private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

	/**
	 * Static, so one checker serves every instance of this screen.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created with the activity on the main thread, so the runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 until onCreate asks AppInfo; share passes it to AppInfo.getAppName when it needs
	 * the app's name.
	 */
	private int appNameId = -1;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so after a stop and restart it
	 * still points to the last connected service.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is true from bindService until the connection arrives, serviceBound after;
	 * onStart binds only when both are false, and onStop unbinds in either state.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private Playlist playlist;
	/**
	 * Tracks come through the playlist manager; this, needRefreshAction and startProgressWhenReady
	 * all survive rotation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner start asked for before the menu existed; onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Track index asked for by the launching intent, -1 for none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Cleared together with autoPlayTrack at the first chance to play, in refreshAdapter or
	 * onServiceConnected, whether or not a track was started.
	 */
	private boolean autoPlayPending;
	/**
	 * Ringtone type and track waiting for a permission or settings grant, -1 for none.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Colors for the controls and the on/off shuffle and repeat indicators; applyToolbarTheme
	 * replaces both defaults.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * Last text given to setTrackTitle, kept even when no view exists; updatePlaybackUi and the
	 * receiver compare it with the no-track string to decide whether to overwrite the title.
	 */
	private String statusText;
	/**
	 * One toast is made on first use and reused by showToast.
	 */
	private Toast toast;
	/**
	 * Visibility the blinker applies on its next tick; it flips on every tick.
	 */
	private boolean blinkOn;

	// Track info, read and written by the track-info callback classes
	private LoadTrackInfoTask currentTrackInfoTask;
	/**
	 * Item whose info is wanted; it is parcelled across rotation so the progress dialog can
	 * restart the load, and updateSongListOverlay clears it when the load ends.
	 */
	private AudioItem pendingAudioItem;
	/**
	 * URL of the last live stream that had no readable status page.
	 */
	volatile String lastHtml;
	/**
	 * The dialog's content, kept in fields so onPrepareDialog can refill the dialog and
	 * onSaveInstanceState can carry it across rotation; the callback classes write them.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Read from the live scroll view in onSaveInstanceState and applied in onPrepareDialog once
	 * the text is laid out; showAlbumArt resets it to 0 for new info.
	 */
	private int trackInfoScrollY;
	/**
	 * Inflated each time DIALOG_TRACKINFO is created; onPrepareDialog and onSaveInstanceState look
	 * their views up in it.
	 */
	private View trackInfoView;

	// UI
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	/**
	 * These views are fetched lazily by the setters; onStop nulls trackTitleView and seekBar so
	 * they are found again after a restart.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	/**
	 * Null until the options menu is created, or when the menu has no refresh item, in which case
	 * the spinner calls only change startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Non-null only between onStart and onStop, which is how each method tells whether its
	 * receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached, answered by the shared checker for the
		// "material" style.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Local broadcasts stay inside the app; both receivers are registered on this instance in
		// onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio380134_activity_title);

		// The controls are inflated into the stub once; a null stub means it is absent or already
		// replaced, and the buttons are looked up either way.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated layout's root with its own id instead of giving it a
			// new one.
			stub.setInflatedId(View.NO_ID);
			stub.inflate();
		}
		// All six controls share onClick, which switches on the view id; a missing view is
		// skipped.
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			View button = findViewById(id);
			if (button != null) button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Kept for share, which names the app when there is nothing else to say.
		appNameId = AppInfo.getAppId(this);

		// An open track-info dialog, or a track-info load, comes back after a rotation.
		boolean didRotation = false;
		// Restores the track-info dialog's content, the pending load, the status line and the
		// refresh flags written by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a track-info dialog was open or a load was pending, which makes the
			// playlist load below take a saved copy of any age.
			didRotation = showingTrackInfo || pendingAudioItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title goes on screen before the service connects.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// AutoPlayTrack asks for a given row; fromNotification blocks the automatic first-track
		// play below.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// The first track plays by itself only on a fresh open that did not come from the notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is already loading, its broadcast will deliver the playlist, so
		// nothing is started here; otherwise an expandable list is loaded from the saved file and
		// a fixed one is built from the arrays.
		if (!Audio380134_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio380134_track_types, R.array.Audio380134_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh open takes a saved copy up to a day old; after a rotation with track info any copy will do.
				loadPlaylist(showingTrackInfo || didRotation ? 0 : ONE_DAY_MILLIS);
			}
			else {
				// A fixed list needs no manager: the expander reads files, titles, descriptions
				// and types from the arrays, and refreshAdapter shows it at once.
				Playlist.PlaylistExpander px = newExpander();
				px.addTracks(this, R.array.Audio380134_track_files, R.array.Audio380134_track_titles,
						R.array.Audio380134_track_descriptions, R.array.Audio380134_track_types);
				playlist = px.build();
				refreshAdapter();
			}
		}
		else {
			// A fresh open during a load has no saved flags, so they are worked out again; after
			// rotation the restored ones stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio380134_track_types, R.array.Audio380134_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already in progress gets the spinner, which stops on the EXPANDED or
			// ERROR_EXPANDING broadcast.
			if (Audio380134_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream on this screen even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// -1 means no palette color yet, so the toolbar theme's colors are used.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START intent with player type 0 both starts the service and serves as the bind
			// intent.
			Intent startIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the binder arrives in
			// audioServiceConnection.
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// State, now-playing text, position and error broadcasts from the service, handled by
			// AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			// Loaded, not loaded, expanded and error answers from the playlist manager, handled by
			// PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter(Audio380134_PlaylistManager.BROADCAST_LOADED);
			filter.addAction(Audio380134_PlaylistManager.BROADCAST_NOT_LOADED);
			filter.addAction(Audio380134_PlaylistManager.BROADCAST_EXPANDED);
			filter.addAction(Audio380134_PlaylistManager.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// With no service yet this shows the stopped state; after a restart it uses the service
		// kept from the last connection.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the background, a manager status of EXPANDED starts a new expansion and SAVED
		// starts a load that accepts a copy up to a day old; any other status leaves the list
		// alone.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio380134_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLIS);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and current track are written on every pause so refreshAdapter can
		// scroll back later.
		savePlaybackState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// isSaving is also true while the manager expands.
		if (playlistExpandable && !Audio380134_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// A bind still in progress is unbound too, so a connection cannot arrive after the screen
		// stopped.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulling these views makes updatePlaybackUi and setTrackTitle fetch them again after a
		// restart; stopRefreshAnimation also clears startProgressWhenReady.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// cancel(true) lets the running task be interrupted; the field is dropped with the item so
		// nothing refers to them after destroy.
		if (currentTrackInfoTask != null) {
			currentTrackInfoTask.cancel(true);
			currentTrackInfoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only written when a load is pending; onCreate then reads null and didRotation depends on
		// showingTrackInfo alone.
		if (pendingAudioItem != null) outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// key is left out and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(final int vibrantColor, final int darkColor) {
		// -1 means the palette found no vibrant color, so the controls keep their background.
		if (vibrantColor != -1) {
			View controls = findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(vibrantColor);
		}
		applyToolbarTheme(darkColor);
	}

	/**
	 * Tint the music controls with the given color, or with the toolbar theme's when it is -1.
	 */
	private void applyToolbarTheme(int darkColor) {
		// activeTint takes the given color first, then the toolbar theme's primary text color,
		// else keeps its last value; inactiveTint is derived from it when a toolbar theme exists,
		// otherwise it equals activeTint.
		int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (darkColor != -1) {
			activeTint = darkColor;
		}
		else if (toolbarTheme != 0) {
			activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		inactiveTint = toolbarTheme != 0 ? ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint) : activeTint;
		// Buttons and texts take the active tint; the indicators are redrawn afterwards so their
		// on or off tint matches the new colors.
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			ImageView view = (ImageView)findViewById(id);
			if (view != null) view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
			TextView view = (TextView)findViewById(id);
			if (view != null) view.setTextColor(activeTint);
		}
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Playlist

	private Playlist.PlaylistExpander newExpander() {
		// Every expander carries the folder, the automatic source, the current modes from the
		// preferences and this class's full name as id.
		Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
		px.folder = PLAYLIST_FOLDER;
		px.source = Playlist.PlaylistSource.AUTOMATIC;
		px.shuffleMode = getShuffleMode();
		px.repeatMode = getRepeatMode();
		px.id = getClass().getName();
		return px;
	}

	private void loadPlaylist(final long maxAgeMillis) {
		// The answer comes as a broadcast to PlaylistManagerReceiver, where NOT_LOADED leads to
		// expandPlaylist.
		Intent intent = Audio380134_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE);
		intent.putExtra(Audio380134_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		// The template playlist becomes the manager's current one before the intent starts it; the
		// resource ids say where the tracks come from, and EXTRA_SAVE_AFTER_EXPANDING asks for the
		// result to be written to the playlist file.
		Intent intent = new Intent(Audio380134_PlaylistManager.getActionPrefix() + "action.EXPAND", null, getApplicationContext(), Audio380134_PlaylistManager.class);
		Audio380134_PlaylistManager.setCurrentPlaylist(newExpander().build());
		intent.putExtra(Audio380134_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio380134_track_files);
		intent.putExtra(Audio380134_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio380134_track_titles);
		intent.putExtra(Audio380134_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio380134_track_descriptions);
		intent.putExtra(Audio380134_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio380134_track_types);
		intent.putExtra(Audio380134_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audio380134_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		// The spinner runs until the manager broadcasts EXPANDED or an ERROR_EXPANDING error.
		startRefreshAnimation();
	}

	private void savePlaylist() {
		// The intent carries only the file name; the playlist itself is passed through
		// setCurrentPlaylist below.
		Intent intent = new Intent(Audio380134_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audio380134_PlaylistManager.class);
		intent.putExtra(Audio380134_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// The manager saves its current playlist, so it is handed over first.
		Audio380134_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Take the manager's playlist as this screen's, with the modes kept in the preferences.
	 * @return false if the manager has none
	 */
	private boolean adoptManagerPlaylist() {
		// The manager's current playlist is the one it just loaded or expanded; null means there
		// is nothing to take.
		Playlist p = Audio380134_PlaylistManager.getCurrentPlaylist();
		if (p == null) return false;
		// Decided before playlist is replaced, since it compares against the old one: the service
		// follows the new list only if it has none or plays the old list.
		boolean servicePlaysIt = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
		playlist = p;
		// Modes from the preferences override whatever the loaded copy stored.
		playlist.repeatMode = getRepeatMode();
		playlist.shuffleMode = getShuffleMode();
		playlistSwap(playlist);
		refreshAdapter();
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
		// playlistSwap may already have handed the list over; this sets it again when the service
		// had none or played the old list.
		if (servicePlaysIt) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
		return true;
	}

	/**
	 * Hand a new copy of the playlist to the audio service, keeping its current track.
	 */
	private void playlistSwap(final Playlist newPlaylist) {
		// Without a service or a new list there is nothing to hand over.
		if (audioService == null || newPlaylist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// When the service plays a list matching this screen's current one, the new copy is
			// handed over unchanged; when it plays another list that is not the same as the new
			// copy, the service is left alone.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist)) return;
				// The service's index is trusted only if its item is the one playing; otherwise
				// the playing item is looked up in the new copy, first as an item and then by URI.
				int index = servicePlaylist.getCurrentIndex();
				AudioItem currentItem = audioService.getCurrentItem();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), currentItem)) {
					index = -1;
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
					}
				}
				// An index of -1, or one past the new copy's end, keeps the copy's own current
				// index.
				if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
			}
			// The copy takes over the service's playback state so the service does not see a
			// change of state.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Show the playlist in the list, scrolled to the saved position, and play the track the
	 * launch asked for if the service is free.
	 */
	private void refreshAdapter() {
		// The adapter is made once and later only given the new playlist, so the list keeps its
		// view and position.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio380134));
		}
		else {
			((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
		}
		// Scrolls to the row savePlaybackState stored, 0 when none was stored.
		layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
		// Auto play needs both a playlist and a service, so it runs in the first of this method
		// and onServiceConnected that finds both; it starts only when the service is stopped or
		// paused on another list, so playing music keeps going.
		if (playlist != null && audioService != null && (autoPlayTrack >= 0 || autoPlayPending)) {
			if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
				// Row 0 when only the automatic first-track play is pending.
				playTrackAt(autoPlayTrack >= 0 ? autoPlayTrack : 0);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
	}

	private void savePlaybackState() {
		// NO_POSITION comes back when no row is fully visible, which is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
		ed.putInt("listIndex", listIndex == RecyclerView.NO_POSITION ? 0 : listIndex);
		if (playlist != null) {
			ed.putString("playerState", playlist.playbackState.name());
			ed.putInt("currentTrack", playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the values are on disk before the screen can be killed
		// after pausing.
		ed.commit();
	}

	private void notifyListChanged() {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	private void startRefreshAnimation() {
		// Without the menu yet, the start waits for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
		// True only while the menu is missing, so onCreateOptionsMenu starts the spinner later and
		// a later start with the menu present clears the flag.
		startProgressWhenReady = refreshMenuItem == null;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Removing the action view brings back the plain refresh icon.
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		startProgressWhenReady = false;
	}

	// Playback

	private boolean isPlayingCurrentPlaylist() {
		// Tells whether the service plays this screen's list; most UI updates and every broadcast
		// are ignored when it does not.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void playTrackAt(final int index) {
		// The index is set on the list even when playing cannot start, so the list still marks the
		// row.
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The adapter row confirms the index has an item; a missing adapter, item or service ends
		// the call.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item == null || audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		// Auto play is turned off because this intent names the track to play.
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", index);
		startService(intent);
		// Nulling the title view makes the next updatePlaybackUi rewrite the title from the
		// service instead of keeping the old text.
		trackTitleView = null;
		// If not bound, binding with the play intent reconnects and onServiceConnected refreshes
		// the UI; otherwise the UI is refreshed at once.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else {
			updatePlaybackUi();
		}
	}

	private void sendToService(final String action) {
		// With no service the action is dropped, since the service's class is taken from the
		// instance.
		if (audioService != null) {
			startService(new Intent(action, null, this, audioService.getClass()));
		}
	}

	/**
	 * Show the service's track, times and seek bar, or the stopped state when it plays another list.
	 */
	private void updatePlaybackUi() {
		// Fetched on every call; a missing bar means the controls are not inflated and nothing
		// else is updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				int duration = audioService.getDuration();
				// The bar's range equals the track length, so its progress and the service's
				// positions share one scale.
				seekBar.setMax(duration);
				// The title is taken from the service only when none is shown yet or it reads
				// no-track, so an error message set by the receiver stays.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				showPosition(audioService.getPosition());
				// A duration of -1 means it is not known yet and shows as 0:00.
				setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					// One tick is queued; progressUpdater queues the next one only while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			// A new listener replaces the old one on each call, so only one is ever attached.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only a drag seeks; the bar's own updates come with fromUser false.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
						setTimeCurrent(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			// No service, or another list playing: the controls show the stopped state and the
			// list redraws without a current row.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setTimeCurrent("0:00");
			setTimeTotal("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			notifyListChanged();
		}
	}

	/**
	 * Show a position of the service's track; -1 means none is known.
	 */
	private void showPosition(final int position) {
		// A position of -1 puts the bar at 0 and shows 0:00.
		if (seekBar != null) seekBar.setProgress(position != -1 ? position : 0);
		setTimeCurrent(position != -1 ? TimeFormatter.format(position) : "0:00");
	}

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends when the service stops playing or onStop has nulled seekBar.
			if (audioService != null && seekBar != null) {
				showPosition(audioService.getPosition());
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Blinks the current time while playback is paused.
	 */
	private final BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the time and then flips blinkOn, so two ticks make one
			// blink.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private void stopBlinking() {
		// Leaves the time visible even if a blink had just hidden it.
		if (timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause is shown only while the service plays this screen's playlist.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		// Play and pause share one spot: exactly one of the two is visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void setTrackTitle(final String title) {
		// statusText is updated even when the view is missing, so a rotation or the next lookup
		// can show it.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setTimeCurrent(final String time) {
		// Found once and then reused; the blinker reads the same field.
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(time);
	}

	private void setTimeTotal(final String time) {
		if (timeTotalView == null) timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setText(time);
	}

	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the running service, and get() returns it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service paused on this list shows the blinking time.
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				blinker.start();
			}
			if (playlist != null && audioService != null) {
				// An empty service takes this playlist; one playing this playlist is shared, with its current track.
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0 || playlist.isSameAs(p)) {
					if (p == null || p.size() == 0) {
						audioService.setPlaylist(playlist);
					}
					else {
						// Taking the service's own object means this screen and the service share
						// the current track and its state.
						playlist = p;
						((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(p);
					}
					// Starts from the first index and keeps auto play off, as playTrackAt does.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// The same auto-play rule as in refreshAdapter; whichever runs first with both a
				// playlist and a service consumes the request.
				if (autoPlayTrack >= 0 || autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack >= 0 ? autoPlayTrack : 0);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag drops; audioService stays set until onDestroy.
			serviceBound = false;
		}
	};

	// Shuffle and repeat, kept for every audio screen in one preferences file

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL when nothing is stored yet.
		return Playlist.ShuffleMode.valueOf(getPrefs().getString(PREF_SHUFFLEMODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode getRepeatMode() {
		// OFF when nothing is stored yet.
		return Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEATMODE, Playlist.RepeatMode.OFF.name()));
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
		if (playlist != null) {
			// Shuffling the screen's own list first keeps it in the new order even when the
			// service plays another list.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled only if it is not the one shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.containsSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// commit writes at once, so the next getShuffleMode reads the new mode.
		getPrefs().edit().putString(PREF_SHUFFLEMODE, mode.name()).commit();
		// Menu picks pass null and get no toast.
		showToast(msg);
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		// The service takes the mode directly; the screen's list and the preferences are updated
		// as well.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		getPrefs().edit().putString(PREF_REPEATMODE, mode.name()).commit();
		showToast(msg);
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view == null) return;
		// One icon for both states; only the tint shows whether shuffle is on.
		view.setImageResource(R.drawable.ic_shuffle_black_24dp);
		view.setColorFilter(mode == Playlist.ShuffleMode.SHUFFLE ? activeTint : inactiveTint, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view == null) return;
		// ONE_TRACK gets its own icon; OFF is the only mode drawn with the inactive tint.
		view.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		view.setColorFilter(mode == Playlist.RepeatMode.OFF ? inactiveTint : activeTint, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * One toast is reused, so a new message replaces the one on screen.
	 */
	private void showToast(final String msg) {
		// Null or empty messages show nothing.
		if (msg == null || msg.length() == 0) return;
		// Made once with an empty text; later calls only change the text and show it again.
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setText(msg);
		toast.show();
	}

	// Taps and menus

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play hands this list to the service and starts at the list's current index,
					// or 0 with no list; with no service the tap does nothing.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;
			case R.id.pause:
				if (audioService != null) sendToService(audioService.getPauseAction());
				break;
			case R.id.prev:
			case R.id.next:
				// One case serves both buttons; next is true only for the next button.
				boolean next = v.getId() == R.id.next;
				// Another list playing leaves the service alone; only this list's current track moves.
				if (isPlayingCurrentPlaylist()) {
					sendToService(next ? audioService.getNextAction() : audioService.getPrevAction());
				}
				else if (playlist != null) {
					// For example, next on row 3 of an idle list moves the mark to row 4 without
					// playing, subject to the playlist's own rules.
					if (next) playlist.advance(Playlist.AdvanceReason.MANUAL); else playlist.previous();
					notifyListChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Two-state toggle: SEQUENTIAL becomes SHUFFLE, anything else becomes SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions come with no row and are ignored.
		if (position >= 0) playTrackAt(position);
	}

	/**
	 * Group ids pick the action in onContextItemSelected: 1 ringtone, 2 notification sound,
	 * 3 alarm, 4 share, 6 track info. The item id is the row.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		// Invalid rows get no menu at all.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only for rows that have an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices with a phone radio, or when no telephony
		// manager exists.
		if (isPhoneAvailable()) {
			menu.add(REQ_CODE_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		menu.add(REQ_CODE_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		menu.add(REQ_CODE_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// Every item this screen adds carries a row as its id, so -1 marks an item from elsewhere.
		int index = menuItem.getItemId();
		if (index == -1) return super.onContextItemSelected(menuItem);
		switch (menuItem.getGroupId()) {
			case REQ_CODE_SET_RINGTONE:
			case REQ_CODE_SET_NOTIFICATION:
			case REQ_CODE_SET_ALARM:
				// From Android 6.0 the write-settings grant comes before the storage permission.
				if (canWriteSettings()) {
					setRingtoneWithPermission(menuItem.getGroupId(), index);
				}
				else {
					requestWriteSettingsWithPermission(menuItem.getGroupId(), index);
				}
				break;
			case 4:
				// Share needs a playlist and an item at the row; each failure shows its own toast.
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else if (playlist.getItem(index) == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else {
					share(describeTrack(playlist.getItem(index)));
				}
				break;
			case 6:
				// The progress dialog's preparation starts the load for pendingAudioItem.
				pendingAudioItem = playlist != null ? playlist.getItem(index) : null;
				if (pendingAudioItem != null) showDialog(DIALOG_GETTINGTRACKINFO);
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null) {
			// Share is always shown as an action with its own icon.
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		// Only an expandable playlist can be refreshed; a spinner start waiting for the menu runs now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The checked sub-menu items are set from the stored modes every time the menu opens.
		checkSubMenuItem(menu, R.id.shuffle_mode, getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		Playlist.RepeatMode rm = getRepeatMode();
		checkSubMenuItem(menu, R.id.repeat_mode, rm == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
				: rm == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Any missing parent, sub-menu or item leaves the menu unchanged.
	 */
	private static void checkSubMenuItem(final Menu menu, final int parentId, final int itemId) {
		MenuItem parent = menu.findItem(parentId);
		SubMenu subMenu = parent != null ? parent.getSubMenu() : null;
		MenuItem item = subMenu != null ? subMenu.findItem(itemId) : null;
		if (item != null) item.setChecked(true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.share:
				share(describeNowPlaying());
				return true;
			case R.id.stop:
				if (audioService != null) sendToService(audioService.getStopAction());
				return true;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle picks break instead of returning, so super.onOptionsItemSelected also
				// sees them.
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				// Repeat picks change the mode only when a playlist exists; without one they fall
				// through to super.
				if (playlist != null) {
					setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
							: item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so the rebuilt list scrolls back
				// to it.
				savePlaybackState();
				expandPlaylist();
				return true;
			case R.id.goto_current_track:
				// This screen only answers the current-track entry with a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Share

	private void share(String text) {
		// An empty text is replaced with the listening-to string naming the app.
		if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(i);
	}

	/**
	 * The service's now-playing text and shareable URL, else this list's current track; empty when
	 * neither is known, and share then names the app.
	 */
	private String describeNowPlaying() {
		String status = "";
		// The service's track wins; this list's current track is used only when the service has
		// none.
		if (audioService != null && audioService.hasTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			// The no-track text is not shared as if it were a song.
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				status = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isShareable()) {
				// The URL follows after a space when text exists, or stands alone; for example
				// "Listening to X" plus a URL gives "Listening to X <url>".
				status += (status.length() > 0 ? " " : "") + item.uri;
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			status = describeTrack(playlist.getCurrentItem());
		}
		return status;
	}

	/**
	 * "Title (artist, album, year)" with the empty parts left out, and the URL of a shareable track.
	 */
	private String describeTrack(final AudioItem item) {
		// For example title "Song", artist "A", empty album and year "1999" give "Song (A, 1999)",
		// plus " " and the URL if shareable, all put into the listening-to string.
		String name = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			StringBuilder details = new StringBuilder();
			for (String part : new String[] {item.artist, item.album, item.year}) {
				if (part != null && part.length() > 0) details.append(details.length() > 0 ? ", " : "").append(part);
			}
			name = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
			if (item.isShareable()) name += " " + item.uri;
		}
		else if (item != null && item.uri != null) {
			name = item.uri;
		}
		// An empty result stays empty, so share names the app instead.
		return name.length() > 0 ? getString(R.string.listening_to, name) : name;
	}

	// Ringtones

	private boolean canWriteSettings() {
		// Before Android 6.0 writing system settings needs no grant.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean isPhoneAvailable() {
		TelephonyManager t = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Only a device reporting no phone type counts as without a phone; a null manager counts
		// as having one.
		return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void clearPendingRingtone() {
		// -1 in both fields means no request is waiting.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsWithPermission(final int ringtoneType, final int index) {
		// Stored before the dialog so onActivityResult can resume with the same type and row.
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = index;
		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The settings screen opens on this app's own entry, and its result comes back
					// with code 50.
					intent.setData(Uri.parse("package:" + "com.Calvitro.DJMAAFKANLAHOFFLINE"));
					startActivityForResult(intent, REQ_CODE_SET_WRITE_SETTINGS_PERMISSION);
				}
				else {
					clearPendingRingtone();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The result code is ignored; the grant is checked again directly, and resuming needs both
		// pending values.
		if (requestCode == REQ_CODE_SET_WRITE_SETTINGS_PERMISSION) {
			if (!canWriteSettings()) {
				clearPendingRingtone();
			}
			else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
				setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Set the ringtone once the storage permission is granted; the request code is the ringtone type.
	 */
	private void setRingtoneWithPermission(final int ringtoneType, final int index) {
		// Stored so the rationale dialog's listener and onRequestPermissionsResult find the type
		// and row.
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Already granted: the ringtone is set at once and nothing is left pending.
			setRingtone(index, ringtoneTypeOf(ringtoneType));
			clearPendingRingtone();
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// The request code is the ringtone type 1 to 3, which
						// onRequestPermissionsResult maps back with ringtoneTypeOf.
						ActivityCompat.requestPermissions(Audio380134.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
					}
					else {
						clearPendingRingtone();
					}
				}
			});
		}
		else {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Codes 1 to 3 are this screen's storage requests; any other code goes to super.
		if (requestCode >= REQ_CODE_SET_RINGTONE && requestCode <= REQ_CODE_SET_ALARM) {
			// An empty result array, as when the request is interrupted, counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, ringtoneTypeOf(requestCode));
			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared in every case, granted or not.
		clearPendingRingtone();
	}

	/**
	 * Maps 1 to ringtone and 2 to notification; 3 and any other code map to alarm.
	 */
	private static int ringtoneTypeOf(final int requestCode) {
		switch (requestCode) {
			case REQ_CODE_SET_RINGTONE: return RingtoneManager.TYPE_RINGTONE;
			case REQ_CODE_SET_NOTIFICATION: return RingtoneManager.TYPE_NOTIFICATION;
			default: return RingtoneManager.TYPE_ALARM;
		}
	}

	/**
	 * Labels the toasts; any type not matched falls back to the ringtone label.
	 */
	private String getRingtoneTypeLabel(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: return getString(R.string.ringtone);
		}
	}

	/**
	 * Ask SetRingtoneService to set the track as the given RingtoneManager type.
	 */
	private void setRingtone(final int index, final int type) {
		// Checks run in order: storage mounted, a playlist, an item at the row, not a live stream,
		// then a phone for ringtones; each failure shows a toast and nothing is set.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
		else if (type == RingtoneManager.TYPE_RINGTONE && !isPhoneAvailable()) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
		else {
			// The service gets the item, the playlist folder and the RingtoneManager type in its
			// extras.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	/**
	 * Yes/No dialog; No and cancelling both end the pending ringtone request.
	 */
	private void showChoiceDialog(final String msg, final DialogInterface.OnClickListener listener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						clearPendingRingtone();
					}
				})
				.create().show();
	}

	// Track info

	private boolean isNewTrackInfo(final String url) {
		// A null URL never counts as new; for example, if lastHtml holds a stream's URL, that
		// stream is not fetched again.
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * Show a live stream's info: its title, the song playing and the server's status, or only its
	 * title when info is null or empty.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info) {
		// Ends the pending load first, clearing the task and pending item.
		updateSongListOverlay();
		// Posted so the dialog work runs on the UI thread even when called from a loader callback.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTINGTRACKINFO);
				String delim = System.getProperty("line.separator");
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// Compared by identity with the shared empty result; null or empty shows the title
				// and description only.
				if (info != null && info != LoadResult.empty()) {
					if (info.getSongTitle().length() > 0) {
						// For example, item "Radio" playing "Song" gives "Radio", two line breaks,
						// then "Song".
						trackInfoTitle = item.title + delim + delim + info.getSongTitle();
					}
					// A non-zero status shows online; the four lines after it give listeners,
					// peak, maximum and bitrate.
					trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + delim
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + delim
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Live streams have no artist, album or year, so those sections are hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				showAlbumArt();
				showingTrackInfo = true;
				showDialog(DIALOG_TRACKINFO);
			}
		});
	}

	/**
	 * The track-info helpers call showAlbumArt, updateSongListOverlay and postStreamUpdater where
	 * showTrackInfo starts the dialog at the top, ends the pending load, and has nothing more to do.
	 */
	void showAlbumArt() {
		trackInfoScrollY = 0;
	}

	void updateSongListOverlay() {
		currentTrackInfoTask = null;
		pendingAudioItem = null;
	}

	void postStreamUpdater() {
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACKINFO:
				// Inflated without a parent, since the dialog supplies the frame.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag, so rotation does not bring
								// the dialog back.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GETTINGTRACKINFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the load, so no info dialog follows.
						if (currentTrackInfoTask != null) {
							currentTrackInfoTask.cancel(true);
							updateSongListOverlay();
							removeDialog(DIALOG_GETTINGTRACKINFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Filled from the fields on each showing, so rotation shows the same content.
		if (id == DIALOG_TRACKINFO && showingTrackInfo && trackInfoView != null) {
			TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			// An empty or missing title shows the no-title string.
			title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			// The scroll position is applied only when the description section is shown.
			if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				// Scrolled once the new text is laid out.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
		else if (id == DIALOG_GETTINGTRACKINFO) {
			// Each preparation of the progress dialog starts a load for pendingAudioItem.
			loadTrackInfo(pendingAudioItem);
		}
	}

	/**
	 * Show a heading, its line and its text when the text is not empty, else hide all three.
	 * @return true if shown
	 */
	private boolean showSection(final int headingId, final int lineId, final int textId, final String text) {
		// Null and empty text both hide the section.
		boolean show = text != null && text.length() > 0;
		int visibility = show ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		textView.setVisibility(visibility);
		// Hidden sections keep their old text, which is not visible.
		if (show) textView.setText(text);
		return show;
	}

	/**
	 * Start loading the track info of the item while the progress dialog shows: the status page of
	 * a live stream (not again after it had none), else the tags of the asset or file.
	 */
	private void loadTrackInfo(final AudioItem item) {
		// No item means nothing to load, so the failure runnable is posted at once.
		if (item == null) {
			handler.post(new Audio380134UnableToGetTrackInfoRunnable(this));
		}
		else if (item.type.isLiveStream()) {
			// A live stream is fetched only when its URL differs from lastHtml; a repeat shows the
			// title alone.
			if (isNewTrackInfo(item.uri)) {
				TrackInfoLoader loader = new TrackInfoLoader(new Audio380134TrackInfoResultListener(this, item));
				currentTrackInfoTask = loader;
				loader.execute(item.uri);
			}
			else {
				showTrackInfo(item, LoadResult.empty());
			}
		}
		else if (item.isAsset()) {
			// Assets are read through a file descriptor from the app's assets, inside the playlist
			// folder when there is one.
			AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio380134TrackInfoReadyCallback(this, item));
			currentTrackInfoTask = task;
			String folder = (playlist != null) ? playlist.folder : null;
			try {
				// For example folder "music" and uri "a.mp3" open "music/a.mp3".
				task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
			}
			catch (IOException e) {
				// An asset that cannot be opened ends the load and shows empty info instead.
				updateSongListOverlay();
				handler.post(new Audio380134EmptyTrackInfoRunnable(this, item));
			}
		}
		else {
			// Any other item is read from its URI by the stream task.
			StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio380134TrackInfoReadyCallback(this, item));
			currentTrackInfoTask = task;
			task.execute(item.uri);
		}
	}

	// Broadcasts

	/**
	 * Follows the audio service while it plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about another list are ignored, which also keeps audioService non-null
			// below.
			if (!isPlayingCurrentPlaylist()) return;
			String action = intent.getAction();
			if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra holds a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.STATE"))) {
					case Preparing:
						setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						// A track being prepared starts at 0 with the pause button showing.
						showPosition(0);
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						blinker.start();
						break;
					case Stopped:
						// The bar may still be unfetched when no updatePlaybackUi has found it.
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						showPosition(0);
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped service clears the title unless it already reads no-track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Every state change redraws the list so the current row's look follows the state.
				notifyListChanged();
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) showPosition(intent.getIntExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.SEEK_POSITION", 0));
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no-track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// A stopped service clears the title rather than showing its text.
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ERROR_MESSAGE");
				// Errors replace the title; a null message leaves it.
				if (msg != null) setTrackTitle(msg);
			}
		}
	}

	/**
	 * Takes the playlist the manager loaded or expanded; a missing or stale saved copy is expanded again.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio380134_PlaylistManager.BROADCAST_LOADED.equals(action)) {
				// A loaded copy is taken only if the manager has one, and it is then written back
				// and shown.
				if (adoptManagerPlaylist()) {
					// Written back in case the data changed.
					savePlaylist();
					updatePlaybackUi();
					if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						blinker.start();
					}
				}
			}
			else if (Audio380134_PlaylistManager.BROADCAST_NOT_LOADED.equals(action)) {
				// No usable saved copy means the list is built again from the resource arrays.
				expandPlaylist();
			}
			else if (Audio380134_PlaylistManager.BROADCAST_EXPANDED.equals(action)) {
				// The spinner stops even when the manager had no playlist to take.
				adoptManagerPlaylist();
				stopRefreshAnimation();
			}
			else if (Audio380134_PlaylistManager.BROADCAST_ERROR.equals(action)) {
				// Only expansion errors stop the spinner; other errors leave it running.
				if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(Audio380134_PlaylistManager.EXTRA_STATUS))) {
					stopRefreshAnimation();
				}
			}
		}
	}
}
