/*
 * Drives one audio screen: a playlist shown in a RecyclerView, a bound AudioService playing it,
 * and music controls kept in step with broadcasts from that service and from the playlist manager.
 * A plain playlist is built in onCreate from resource arrays; an expandable one is loaded,
 * expanded and saved by the manager, whose broadcasts lead to takeManagerPlaylist and playlistSwap
 * handing it to the service. The binding and the receivers live from onStart to onStop.
 * Context-menu items set ringtones through a write-settings then storage-permission chain, or load
 * track info behind a progress dialog.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio screen: the tracks of its playlist, the music controls, track info, ringtones and
 * sharing. The track-info dialog is filled by Audio380127TrackInfoResultListener,
 * Audio380127TrackInfoReadyCallback, Audio380127EmptyTrackInfoRunnable and
 * Audio380127UnableToGetTrackInfoRunnable.
 */
public class Audio380127 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each one, and onPrepareDialog fills it,
	 * preparing the progress dialog being what starts a load.
	 */
	static final int DIALOG_TRACKINFO = 2;
	static final int DIALOG_GETTINGTRACKINFO = 3;
	/**
	 * The ringtone context groups and the permission request codes share these values.
	 */
	private static final int REQ_CODE_SET_RINGTONE = 1;
	private static final int REQ_CODE_SET_NOTIFICATION = 2;
	private static final int REQ_CODE_SET_ALARM = 3;
	/**
	 * The write-settings screen's result code; onActivityResult checks only for this one.
	 */
	private static final int REQ_CODE_SET_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Context-menu groups for share and track info; they differ from the ringtone groups 1 to 3,
	 * so onContextItemSelected can switch on the group id alone.
	 */
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * Preference keys; the stored values are enum names read back with valueOf.
	 */
	private static final String PREF_REPEATMODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLEMODE = "PLAYLIST_MODE";
	/**
	 * The file name the manager gets with every load, expand and save request for this playlist.
	 */
	private static final String PLAYLIST_FILE = "Audio380127_playlist.json";
	/**
	 * The asset folder set on every expander; it prefixes asset names when reading tags and goes
	 * to the ringtone service.
	 */
	private static final String PLAYLIST_FOLDER = "Audio380127/playlist_845055_417767_380127";
	private static final String PLAYLIST_MANAGER = Audio380127_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.";
	private static final String BROADCAST = "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, the age limit passed to
	 * loadPlaylist on a fresh open and on restart.
	 */
	private static final int ONE_DAY = 24 * 60 * 60 * 1000;

	/**
	 * One checker for all instances; isReachable ignores the style string it is given.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Posts work to the thread that built the activity, so track-info results and dialog swaps run
	 * after the current callback returns.
	 */
	private final Handler handler = new Handler();
	private int appNameId = -1;
	private Playlist playlist;
	/**
	 * True when the track resources must be expanded by the playlist manager; it decides whether
	 * the playlist is loaded, saved and refreshed through the manager or built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * starts it then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The track asked for by the launching intent, or -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh open that didn't come from the notification; cleared once autoplay has been
	 * tried.
	 */
	private boolean autoPlayPending;
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and cleared only in onStop; together with
	 * serviceBound it keeps onStart from binding twice and tells onStop whether to unbind.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * The ringtone request and track waiting for a grant, or -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The last text given to the status view, kept even without a view so it can be compared with
	 * the no-track text and restored after recreation.
	 */
	private String statusText;
	/**
	 * One toast reused by showToast.
	 */
	private Toast toast;
	/**
	 * Tints for lit and unlit controls; both start equal and applyToolbarTheme replaces them when
	 * the theme names a toolbar theme.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * The visibility the next blink tick applies; flipped after each tick.
	 */
	private boolean blinkOn;

	// Track info: the dialog's fields, and the load that fills them
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * True while the info dialog is meant to show; OK and cancel clear it, it is saved across
	 * recreation, and refreshTrackInfoView does nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * The url of the last live stream whose status page could not be read.
	 */
	String lastHtml;
	/**
	 * How far the info dialog is scrolled; restored on recreation and reset to 0 for new info.
	 */
	private int trackInfoScrollY;
	/**
	 * The view inflated for the info dialog; null until that dialog has been created.
	 */
	private View trackInfoView;
	/**
	 * The load in flight; onDestroy and the progress dialog's cancel stop it.
	 */
	private LoadTrackInfoTask currentTrackInfoTask;
	/**
	 * The track whose info is being loaded; saved as a parcelable, so a recreated screen knows a
	 * load was under way.
	 */
	private AudioItem pendingAudioItem;

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private TextView statusView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	/**
	 * The refresh item, kept only while needRefreshAction holds; null otherwise.
	 */
	private MenuItem refreshMenuItem;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// The base onCreate sets the layout and the toolbar, so setToolbarTitle and the lookups
		// below depend on it running first.
		super.onCreate( savedInstanceState );
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audio380127_activity_title );

		// If the layout has the stub, the music controls replace it; NO_ID keeps the inflated
		// views' own ids, so play, pause and the rest are found by id below.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null ) {
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID );
			stub.inflate();
		}
		// Each control that exists gets this activity as listener, and onClick tells them apart by
		// id.
		for ( int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat } ) {
			View button = findViewById( id );
			if ( button != null ) button.setOnClickListener( this );
		}

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		// The app label's resource id, used when sharing has no track text.
		appNameId = AppInfo.getAppId( this );

		// Becomes true when the saved state shows the info dialog open or a load pending.
		boolean didRotation = false;
		if ( savedInstanceState != null ) {
			// Reads back what onSaveInstanceState wrote under the same keys; a missing key reads
			// as false, null or 0.
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			didRotation = showingTrackInfo || pendingAudioItem != null;
			trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackYear = savedInstanceState.getString( "TrackInfoYear" );
			trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			// Puts the saved status back on screen at once, looking up the status view.
			if ( statusText != null ) setStatusText( statusText );
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		Intent intent = getIntent();
		// -1 when the intent names no track.
		autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
		// The first track plays by itself only on a fresh open, not on a return from the notification.
		autoPlayPending = savedInstanceState == null && !intent.getBooleanExtra( "fromNotification", false );

		// When the manager is already loading or expanding, its broadcast will bring the playlist,
		// so no request is sent; only a fresh screen works out again whether refresh applies.
		if ( !Audio380127_PlaylistManager.isLoadingOrExpanding( this ) ) {
			// Decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio380127_track_types, R.array.Audio380127_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// A recreated screen takes any saved copy; a fresh one lets a copy older than a day expand again.
				loadPlaylist( showingTrackInfo || didRotation ? 0 : ONE_DAY );
			} else {
				// A plain playlist is built straight from the resource arrays and shown at once,
				// with no round trip through the manager.
				Playlist.PlaylistExpander px = newExpander();
				px.addTracks( this, R.array.Audio380127_track_files, R.array.Audio380127_track_titles,
						R.array.Audio380127_track_descriptions, R.array.Audio380127_track_types );
				playlist = px.build();
				refreshAdapter();
			}
		} else {
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio380127_track_types, R.array.Audio380127_track_files );
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows the refresh spinner; a menu not yet built starts
			// it later.
			if ( Audio380127_PlaylistManager.isExpanding( this ) ) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys change music volume while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdHelper.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
		// Done after the controls are inflated, since it tints them.
		applyToolbarTheme();
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * True when a class named in activity_000_classes loads; Up in the base class then goes to
	 * that class.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
		// service if needed, and onServiceConnected finishes the setup.
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent startIntent = new Intent( "com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.START", null, this, AudioService.class );
			startIntent.putExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0 );
			bindService( startIntent, audioServiceConnection, BIND_AUTO_CREATE );
		}
		// Receivers are registered here and unregistered in onStop, so broadcasts are heeded only
		// between the two; the null checks keep a repeated onStart from registering twice.
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( BROADCAST + "STATE_CHANGED" );
			filter.addAction( BROADCAST + "NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( BROADCAST + "POSITION_CHANGED" );
			filter.addAction( BROADCAST + "ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
		}
		if ( playlistManagerReceiver == null ) {
			// Listens for loaded, not loaded, expanded and error broadcasts from the manager.
			IntentFilter filter = new IntentFilter( PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED" );
			filter.addAction( PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( PLAYLIST_MANAGER + "broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}
		// Before the service connects this shows the idle state: a disabled seek bar, 0:00 times
		// and the no-track text.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expandable playlist is expanded again if the manager's status is EXPANDED,
		// reloaded with the one-day limit if SAVED, and otherwise left alone.
		if ( playlistExpandable ) {
			AdHelper.refresh();
			PlaylistStatus status = Audio380127_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( ONE_DAY );
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on each pause, so refreshAdapter can scroll back to the same row.
		savePlaybackState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is handed over for saving unless a save or an expansion is already under
		// way.
		if ( playlistExpandable && !Audio380127_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylist();
		}
		// Unbinds whether the binding finished or is still pending, then clears both flags so the
		// next onStart binds again.
		if ( serviceBound || serviceBinding ) {
			unbindService( audioServiceConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// Dropped so later calls look the views up again; a null statusView also makes
		// updatePlaybackUi take the service's now-playing text on return.
		statusView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// An unfinished info load is cancelled and forgotten as the screen goes away.
		if ( currentTrackInfoTask != null ) {
			currentTrackInfoTask.cancel( true );
			currentTrackInfoTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Only a pending track is written; onCreate reads a missing one as null.
		if ( pendingAudioItem != null ) outState.putParcelable( "GettingTrackInfo", pendingAudioItem );
		outState.putString( "LastBad7Html", lastHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live view only while the dialog shows; otherwise it
		// isn't written and comes back as 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			trackInfoScrollY = trackInfoView.getScrollY();
			outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
		}
		outState.putString( "TrackInfoTitle", trackTitle );
		outState.putString( "TrackInfoAlbum", trackAlbum );
		outState.putString( "TrackInfoArtist", trackArtist );
		outState.putString( "TrackInfoYear", trackYear );
		outState.putString( "TrackInfoShoutcast", trackShoutcast );
		outState.putString( "TrackInfoDescription", trackDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	// Playlist

	private Playlist.PlaylistExpander newExpander() {
		// Built with this screen's folder and the stored shuffle and repeat modes; the id is this
		// class's name.
		Playlist.PlaylistExpander px = new Playlist.PlaylistExpander( this );
		px.folder = PLAYLIST_FOLDER;
		px.source = Playlist.PlaylistSource.AUTOMATIC;
		px.shuffleMode = getShuffleMode();
		px.repeatMode = getRepeatMode();
		px.id = getClass().getName();
		return px;
	}

	private void loadPlaylist( long maxAgeMillis ) {
		// Asks the manager to load the saved playlist file with the given age limit;
		// PlaylistManagerReceiver then shows the list on LOADED or starts an expansion on
		// NOT_LOADED.
		Intent intent = Audio380127_PlaylistManager.createLoadIntent( this, PLAYLIST_FILE );
		intent.putExtra( EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	private void expandPlaylist() {
		// A fresh playlist becomes the manager's current one, then EXPAND goes out with the four
		// resource arrays and the file name, and SAVE_AFTER_EXPANDING asks for the result to be
		// written to that file. The spinner runs until EXPANDED or an expansion error arrives.
		Audio380127_PlaylistManager.setCurrentPlaylist( newExpander().build() );
		Intent intent = new Intent( PLAYLIST_MANAGER + "action.EXPAND", null, this, Audio380127_PlaylistManager.class );
		intent.putExtra( EXTRA + "FILES_RES_ID", R.array.Audio380127_track_files );
		intent.putExtra( EXTRA + "TITLES_RES_ID", R.array.Audio380127_track_titles );
		intent.putExtra( EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio380127_track_descriptions );
		intent.putExtra( EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio380127_track_types );
		intent.putExtra( EXTRA + "FILENAME", PLAYLIST_FILE );
		intent.putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true );
		startService( intent );
		startRefreshAnimation();
	}

	private void savePlaylist() {
		// The screen's playlist becomes the manager's current one before SAVE names the file to
		// write.
		Audio380127_PlaylistManager.setCurrentPlaylist( playlist );
		Intent intent = new Intent( PLAYLIST_MANAGER + "action.SAVE", null, this, Audio380127_PlaylistManager.class );
		intent.putExtra( EXTRA + "FILENAME", PLAYLIST_FILE );
		startService( intent );
	}

	/**
	 * Show the playlist the manager loaded or expanded, with the saved modes.
	 * @param loaded true after a load, which is saved back and shown with the service's state
	 */
	private void takeManagerPlaylist( boolean loaded ) {
		// The service follows the new list when it has none or plays the one being replaced.
		boolean playlistIsPlaying = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) );
		// A broadcast that finds no current playlist in the manager changes nothing.
		Playlist p = Audio380127_PlaylistManager.getCurrentPlaylist();
		if ( p == null ) return;
		playlist = p;
		// The modes come from preferences, not from the loaded copy, so the last choice the user
		// made wins.
		playlist.repeatMode = getRepeatMode();
		playlist.shuffleMode = getShuffleMode();
		playlistSwap( playlist );
		refreshAdapter();
		updateShuffleIcon( playlist.shuffleMode );
		updateRepeatIcon( playlist.repeatMode );
		// Only a loaded copy is saved back here; an expansion was already asked to save its
		// result.
		if ( loaded ) savePlaylist();
		// playlistIsPlaying was worked out before the list was replaced, against the old one.
		if ( playlistIsPlaying ) {
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
		}
		if ( loaded ) {
			updatePlaybackUi();
			// A paused service on this list makes the time blink again.
			if ( isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
				blinker.start();
			}
		}
	}

	/**
	 * Hand a new copy of the playlist to the audio service, keeping its current track.
	 */
	private void playlistSwap( Playlist newPlaylist ) {
		// Nothing to hand over without a bound service or a new list.
		if ( audioService == null || newPlaylist == null ) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if ( servicePlaylist != null ) {
			Playlist.prepare();
			if ( !servicePlaylist.matches( playlist ) ) {
				if ( !servicePlaylist.isSameAs( newPlaylist ) ) return;
				// The service's index is kept only while its item is the one the service reports
				// as current; otherwise the current item is looked up in the new list, first as an
				// item and then by uri, leaving -1 when neither finds it.
				int index = servicePlaylist.getCurrentIndex();
				AudioItem currentItem = audioService.getCurrentItem();
				if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), currentItem ) ) {
					index = -1;
					if ( currentItem != null ) {
						index = newPlaylist.indexOf( currentItem );
						if ( index == -1 ) index = newPlaylist.indexOfUri( currentItem.uri );
					}
				}
				// An index the new list rejects, -1 included, leaves its current index as it was.
				if ( newPlaylist.isValidIndex( index ) ) newPlaylist.setCurrentIndex( index );
			}
			// Whenever the service had a list, the new one takes over its playback state.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist( newPlaylist );
		audioService.startIndex = 0;
	}

	private void refreshAdapter() {
		// The adapter is made once, with this activity as row-click and context-menu listener;
		// later calls only swap its playlist.
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio380127 ) );
		} else {
			( (PlaylistAdapter) recyclerView.getAdapter() ).setPlaylist( playlist );
		}
		// Scrolls to the row savePlaybackState stored, or to the top when none was saved.
		layoutManager.scrollToPosition( getPreferences( MODE_PRIVATE ).getInt( "listIndex", 0 ) );

		// A pending autoplay starts once, if the service is stopped or paused on another list.
		if ( playlist != null && audioService != null && ( autoPlayTrack >= 0 || autoPlayPending ) ) {
			boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
			if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) {
				playTrackAt( autoPlayTrack >= 0 ? autoPlayTrack : 0 );
			}
			// Whichever of refreshAdapter and onServiceConnected first finds both the playlist and
			// the service tries autoplay; clearing both fields here keeps the other from playing
			// again.
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
	}

	private void notifyListChanged() {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if ( adapter != null ) adapter.notifyDataSetChanged();
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, onCreateOptionsMenu starts it.
		if ( refreshMenuItem != null ) {
			MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
		}
		// Example: called from onCreate before the menu exists, this leaves the flag true;
		// onCreateOptionsMenu then finds the item and calls again, which sets the spinner and
		// clears the flag.
		startProgressWhenReady = refreshMenuItem == null;
	}

	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.setActionView( refreshMenuItem, (View) null );
		}
		startProgressWhenReady = false;
	}

	// Playback

	private void playTrackAt( int index ) {
		// The list's current index moves even when nothing can play yet.
		if ( playlist != null ) playlist.setCurrentIndex( index );
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem( index ) : null;
		// Without an adapter row or a bound service the call stops here.
		if ( item == null || audioService == null ) return;
		audioService.setPlaylist( playlist );
		audioService.startIndex = 0;
		audioService.setAutoPlay( false );
		// The service's own play action, sent as a started-service intent, carries the row index.
		Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
		intent.putExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", index );
		startService( intent );
		// Dropped so updatePlaybackUi takes the new now-playing text.
		statusView = null;
		// If the service isn't bound, the same intent binds it and onServiceConnected refreshes
		// the controls; otherwise they are refreshed now.
		if ( !serviceBound ) {
			serviceBinding = true;
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * The intent's class comes from the instance, so every caller checks audioService first.
	 */
	private void startAudioService( String action ) {
		startService( new Intent( action, null, this, audioService.getClass() ) );
	}

	/**
	 * The test behind most control updates: the service holds a list that isSameAs this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
	}

	@Override
	public final void onItemClick( int index ) {
		// A negative index, as for a row with no position, is ignored.
		if ( index >= 0 ) playTrackAt( index );
	}

	@Override
	public void onClick( View v ) {
		switch ( v.getId() ) {
			case R.id.play:
				// Play resumes this list at its current index, or at 0 without a list; with no
				// service the tap does nothing.
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					intent.putExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0 );
					startService( intent );
				}
				break;
			case R.id.pause:
				if ( audioService != null ) startAudioService( audioService.getPauseAction() );
				break;
			case R.id.prev:
			case R.id.next:
				boolean next = v.getId() == R.id.next;
				// Away from this list only the list's own current track moves.
				if ( isPlayingCurrentPlaylist() ) {
					startAudioService( next ? audioService.getNextAction() : audioService.getPrevAction() );
				} else if ( playlist != null ) {
					if ( next ) playlist.advance( Playlist.AdvanceReason.MANUAL ); else playlist.previous();
					notifyListChanged();
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				break;
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for each.
			case R.id.indicator_shuffle:
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				} else {
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
				break;
			case R.id.indicator_repeat:
				// Repeat steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other mode goes to
				// OFF.
				switch ( getRepeatMode() ) {
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					default:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
				}
				break;
		}
	}

	private void updatePlaybackUi() {
		// Looked up each time, since onStop drops it; a layout without a seek bar skips every
		// update.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar == null ) return;
		if ( isPlayingCurrentPlaylist() ) {
			seekBar.setEnabled( true );
			if ( audioService.hasTrack() ) {
				int duration = audioService.getDuration();
				seekBar.setMax( duration );
				// The status comes from the service only when the view was dropped, no text is
				// set, or it shows the no-track text.
				if ( statusView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
					setStatusText( audioService.getNowPlayingText() );
				}
				showPosition( audioService.getPosition() );
				setTimeTotal( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );
				// While playing, progressUpdater reposts itself every second.
				if ( audioService.isPlaying() ) seekBar.postDelayed( progressUpdater, 1000 );
			} else {
				seekBar.setProgress( 0 );
			}
			// A new listener on each call; only user drags seek, and only while this list plays.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged( SeekBar bar, int progress, boolean fromUser ) {
					if ( fromUser && audioService != null ) {
						if ( isPlayingCurrentPlaylist() ) audioService.seekTo( progress );
						setTimeCurrent( TimeFormatter.format( progress ) );
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar bar ) {
				}

				@Override
				public void onStopTrackingTouch( SeekBar bar ) {
				}
			} );
			updatePlayPauseButtons( audioService.isPlaying() );
		} else {
			// Away from this list the controls go idle and the list is redrawn.
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );
			setTimeCurrent( "0:00" );
			setTimeTotal( "0:00" );
			setStatusText( getString( R.string.no_track ) );
			stopBlinking();
			notifyListChanged();
		}
	}

	/**
	 * Show a playback position; -1 (none known) shows 0:00.
	 */
	private void showPosition( int position ) {
		if ( seekBar != null ) seekBar.setProgress( position != -1 ? position : 0 );
		setTimeCurrent( position != -1 ? TimeFormatter.format( position ) : "0:00" );
	}

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling once the service pauses or stops, or once onStop has cleared
			// seekBar.
			if ( audioService != null && seekBar != null ) {
				showPosition( audioService.getPosition() );
				if ( audioService.isPlaying() ) seekBar.postDelayed( progressUpdater, 1000 );
			}
		}
	};

	/**
	 * Pause shows only while the service plays this screen's playlist.
	 */
	private void updatePlayPauseButtons( boolean playing ) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		View play = findViewById( R.id.play );
		if ( play != null ) play.setVisibility( showPause ? View.GONE : View.VISIBLE );
		View pause = findViewById( R.id.pause );
		if ( pause != null ) pause.setVisibility( showPause ? View.VISIBLE : View.GONE );
	}

	private void setStatusText( String text ) {
		statusText = text;
		// The view is looked up on first use; the text is kept even when the layout has no such
		// view.
		if ( statusView == null ) statusView = (TextView) findViewById( R.id.track_title );
		if ( statusView != null ) statusView.setText( text );
	}

	private void setTimeCurrent( String time ) {
		if ( timeCurrentView == null ) timeCurrentView = (TextView) findViewById( R.id.time_current );
		if ( timeCurrentView != null ) timeCurrentView.setText( time );
	}

	private void setTimeTotal( String time ) {
		if ( timeTotalView == null ) timeTotalView = (TextView) findViewById( R.id.time_total );
		if ( timeTotalView != null ) timeTotalView.setText( time );
	}

	/**
	 * Flips the current time on and off while paused.
	 */
	private final BlinkController blinker = new BlinkController( new Runnable() {
		@Override
		public void run() {
			if ( timeCurrentView != null ) {
				timeCurrentView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
				blinkOn = !blinkOn;
			}
		}
	} );

	private void stopBlinking() {
		// Leaves the time visible whatever phase the blink was in; before the view has been looked
		// up this does nothing.
		if ( timeCurrentView != null ) {
			blinker.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder service ) {
			// The service instance is taken from the binder's serviceReference.
			audioService = (AudioService) ( (ServiceBinder) service ).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// Blinking starts at once if this list is paused in the service.
			if ( isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
				blinker.start();
			}
			if ( playlist != null && audioService != null ) {
				// The service gets this playlist if it has none, and shares its own copy of this one.
				Playlist p = audioService.getPlaylist();
				if ( p == null || p.size() == 0 ) {
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
				} else if ( playlist.isSameAs( p ) ) {
					// Taking the service's copy makes both sides share one object, so the
					// service's index changes show in the list.
					playlist = p;
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
					( (PlaylistAdapter) recyclerView.getAdapter() ).setPlaylist( p );
				}
				if ( autoPlayTrack >= 0 || autoPlayPending ) {
					boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
					if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) {
						playTrackAt( autoPlayTrack >= 0 ? autoPlayTrack : 0 );
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
			}
			// The indicators are drawn from the stored modes once the service is known.
			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			// Only the flag changes; audioService keeps its last value.
			serviceBound = false;
		}
	};

	// Shuffle and repeat, kept for every screen in one preferences file

	private SharedPreferences getPrefs() {
		return getSharedPreferences( "com.Calvitro.DJMAAFKANLAHOFFLINE.AudioActivity", MODE_PRIVATE );
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored string is the enum's name; SEQUENTIAL and OFF are the defaults.
		return Playlist.ShuffleMode.valueOf( getPrefs().getString( PREF_SHUFFLEMODE, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
	}

	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf( getPrefs().getString( PREF_REPEATMODE, Playlist.RepeatMode.OFF.name() ) );
	}

	/**
	 * @param msg toast to show, null for none
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String msg ) {
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			// Choosing shuffle reshuffles the list; going back to sequential leaves its order as
			// it is.
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled only if it isn't the one shuffled above.
			if ( mode == Playlist.ShuffleMode.SHUFFLE && ( playlist == null || !servicePlaylist.containsSameTracks( playlist ) ) ) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon( mode );
		getPrefs().edit().putString( PREF_SHUFFLEMODE, mode.name() ).commit();
		showToast( msg );
	}

	/**
	 * @param msg toast to show, null for none
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String msg ) {
		// The service is told the repeat mode directly, while shuffle reaches it only through its
		// playlist.
		if ( audioService != null ) audioService.setRepeatMode( mode );
		if ( playlist != null ) playlist.repeatMode = mode;
		updateRepeatIcon( mode );
		getPrefs().edit().putString( PREF_REPEATMODE, mode.name() ).commit();
		showToast( msg );
	}

	private void updateShuffleIcon( Playlist.ShuffleMode mode ) {
		ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( button == null ) return;
		// Turning shuffle on changes only the tint; turning it off also resets the drawable.
		if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
			button.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
		} else {
			button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
			button.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
		}
	}

	private void updateRepeatIcon( Playlist.RepeatMode mode ) {
		ImageView view = (ImageView) findViewById( R.id.indicator_repeat );
		if ( view == null ) return;
		// ONE_TRACK gets the repeat-one icon; OFF and ALL_TRACKS share an icon and differ only in
		// tint.
		view.setImageDrawable( getResources().getDrawable( mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp ) );
		view.setColorFilter( mode == Playlist.RepeatMode.OFF ? inactiveTint : activeTint, PorterDuff.Mode.SRC_IN );
	}

	/**
	 * Tint the music controls with the toolbar theme's colors, if the theme names one.
	 */
	private void applyToolbarTheme() {
		int toolbarTheme = ThemeUtils.resolveToolbarTheme( this, R.attr.toolbar_theme );
		// A theme id of 0 means none, and the default tints stay.
		if ( toolbarTheme != 0 ) {
			Context themed = ThemeUtils.getThemedContext( this, toolbarTheme );
			activeTint = ThemeUtils.getPrimaryTextColor( themed );
			inactiveTint = ThemeUtils.getInactiveColor( themed, activeTint );
		}
		for ( int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat } ) {
			ImageView view = (ImageView) findViewById( id );
			// The shuffle and repeat indicators start unlit; their update methods light them once
			// a mode is on.
			boolean indicator = id == R.id.indicator_shuffle || id == R.id.indicator_repeat;
			if ( view != null ) view.setColorFilter( indicator ? inactiveTint : activeTint, PorterDuff.Mode.SRC_IN );
		}
		for ( int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total } ) {
			TextView view = (TextView) findViewById( id );
			if ( view != null ) view.setTextColor( activeTint );
		}
	}

	/**
	 * Save the list position and the player state in this screen's preferences.
	 */
	private void savePlaybackState() {
		// NO_POSITION, when no row is fully visible, is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		SharedPreferences.Editor ed = getPreferences( MODE_PRIVATE ).edit();
		ed.putInt( "listIndex", listIndex != RecyclerView.NO_POSITION ? listIndex : 0 );
		if ( playlist != null ) {
			ed.putString( "playerState", playlist.playbackState.name() );
			ed.putInt( "currentTrack", playlist.getCurrentIndex() );
		}
		ed.commit();
	}

	private void showToast( String msg ) {
		// A null or empty message shows nothing.
		if ( msg == null || msg.length() == 0 ) return;
		// One toast is reused, so a new message replaces the last one.
		if ( toast == null ) toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
		toast.setText( msg );
		toast.show();
	}

	// Options menu

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		MenuItem shareItem = menu.findItem( R.id.share );
		if ( shareItem != null ) {
			// Share always shows in the toolbar with its own icon.
			shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			shareItem.setIcon( R.drawable.ic_share_black_24dp );
		}
		// Only an expandable playlist can be refreshed.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			// Starts a spinner asked for before the menu existed.
			if ( startProgressWhenReady ) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		// The base hook adds no items and returns true, so the menu shows.
		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Each time the menu opens, the submenu items matching the stored modes are checked.
		checkSubMenuItem( menu, R.id.shuffle_mode, getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
		int repeatId;
		switch ( getRepeatMode() ) {
			case ONE_TRACK:
				repeatId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				repeatId = R.id.repeat_mode_all;
				break;
			default:
				repeatId = R.id.repeat_mode_off;
				break;
		}
		checkSubMenuItem( menu, R.id.repeat_mode, repeatId );
		return super.onPrepareOptionsMenu( menu );
	}

	private static void checkSubMenuItem( Menu menu, int parentId, int itemId ) {
		// A missing parent, submenu or item makes this a no-op.
		MenuItem parent = menu.findItem( parentId );
		SubMenu subMenu = parent != null ? parent.getSubMenu() : null;
		MenuItem item = subMenu != null ? subMenu.findItem( itemId ) : null;
		if ( item != null ) item.setChecked( true );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
			case R.id.share:
				shareNowPlaying();
				return true;
			case R.id.stop:
				if ( audioService != null ) startAudioService( audioService.getStopAction() );
				return true;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				return true;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				return true;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				// Without a playlist a repeat choice falls through to the base handler.
				if ( playlist == null ) break;
				setRepeatMode( item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
						: item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null );
				return true;
			case R.id.refresh:
				// The list position is saved first, so the rebuilt list scrolls back to it.
				savePlaybackState();
				expandPlaylist();
				return true;
			case R.id.goto_current_track:
				// This screen keeps no current-track jump, so the item only shows a message.
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}

	// Sharing

	/**
	 * Share what the service plays, else this list's current track, else the app's name.
	 */
	private void shareNowPlaying() {
		String status = "";
		// Example: with now-playing text "Song" and a shareable item at uri u, the text is
		// listening_to formatted with "Song", then a space and u.
		if ( audioService != null && audioService.hasTrack() ) {
			String nowPlaying = audioService.getNowPlayingText();
			if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string.no_track ) ) ) {
				status = getString( R.string.listening_to, nowPlaying );
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if ( audioItem != null && audioItem.isShareable() ) {
				status += ( status.length() > 0 ? " " : "" ) + audioItem.uri;
			}
		} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
			status = describeTrack( playlist.getCurrentItem() );
		}
		share( status );
	}

	private void share( String text ) {
		// An empty text falls back to listening_to with the app's label.
		if ( text.length() == 0 ) text = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId ) );
		Intent intent = new Intent( Intent.ACTION_SEND );
		intent.setType( "text/plain" );
		intent.putExtra( Intent.EXTRA_TEXT, text );
		startActivity( intent );
	}

	/**
	 * "Listening to" the title, with artist, album and year in brackets when known, and the url of
	 * a shareable track.
	 */
	private String describeTrack( AudioItem item ) {
		String text = "";
		if ( item != null && item.title != null && item.title.length() > 0 ) {
			StringBuilder details = new StringBuilder();
			// Example: artist "A", album "" and year "1999" with title "T" give "T (A, 1999)"; the
			// empty album is skipped.
			for ( String detail : new String[] { item.artist, item.album, item.year } ) {
				if ( detail != null && detail.length() > 0 ) details.append( details.length() > 0 ? ", " : "" ).append( detail );
			}
			text = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
			if ( item.isShareable() ) text += " " + item.uri;
		} else if ( item != null && item.uri != null && item.uri.length() > 0 ) {
			text = item.uri;
		}
		// An empty result stays empty, so share can fall back to the app name.
		return text.length() > 0 ? getString( R.string.listening_to, text ) : text;
	}

	// Context menu of a track

	/**
	 * The group picks the action, the item id is the row.
	 */
	@Override
	public final void onCreateTrackContextMenu( ContextMenu menu, int index ) {
		AudioItem item = playlist != null ? playlist.getItem( index ) : null;
		if ( item == null ) return;
		menu.setHeaderTitle( item.title );
		menu.add( GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info );
		// Ringtone is offered only on a device with a phone; setRingtone checks again.
		if ( isPhoneAvailable() ) menu.add( REQ_CODE_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone );
		menu.add( REQ_CODE_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound );
		menu.add( REQ_CODE_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound );
		menu.add( GROUP_SHARE, index, 0, R.string.audio_context_menu_share );
	}

	@Override
	public boolean onContextItemSelected( MenuItem menuItem ) {
		// The item id is the row the menu was opened on.
		int index = menuItem.getItemId();
		switch ( menuItem.getGroupId() ) {
			case REQ_CODE_SET_RINGTONE:
			case REQ_CODE_SET_NOTIFICATION:
			case REQ_CODE_SET_ALARM:
				// From Android 6.0 the write-settings grant comes before the storage permission.
				if ( canWriteSettings() ) {
					setRingtoneWithPermission( menuItem.getGroupId(), index );
				} else {
					requestWriteSettingsWithPermission( menuItem.getGroupId(), index );
				}
				return true;
			case GROUP_SHARE:
				AudioItem audioItem = playlist != null ? playlist.getItem( index ) : null;
				if ( audioItem != null ) {
					share( describeTrack( audioItem ) );
				} else {
					Toast.makeText( this, playlist != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				return true;
			case GROUP_TRACK_INFO:
				AudioItem infoItem = playlist != null ? playlist.getItem( index ) : null;
				if ( infoItem != null ) {
					pendingAudioItem = infoItem;
					// Preparing the progress dialog starts the load for this track.
					showDialog( DIALOG_GETTINGTRACKINFO );
				}
				return true;
		}
		return super.onContextItemSelected( menuItem );
	}

	// Track info

	@Override
	protected Dialog onCreateDialog( int id ) {
		switch ( id ) {
			case DIALOG_TRACKINFO:
				// The inflated view is kept so refreshTrackInfoView can fill it later.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return new AlertDialog.Builder( this )
						.setTitle( R.string.track_info )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								// OK and cancel both mark the dialog as no longer shown, so
								// recreation won't reopen it.
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								showingTrackInfo = false;
							}
						} )
						.create();
			case DIALOG_GETTINGTRACKINFO:
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						// Cancelling stops the load, so no info dialog follows.
						if ( currentTrackInfoTask != null ) {
							currentTrackInfoTask.cancel( true );
							clearTrackInfo( Audio380127.this );
							removeDialog( DIALOG_GETTINGTRACKINFO );
						}
					}
				} );
				return progressDialog;
		}
		return super.onCreateDialog( id );
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		// Runs on each showDialog, so each opening of the progress dialog starts a new load and
		// each info dialog is filled again.
		if ( id == DIALOG_TRACKINFO ) {
			refreshTrackInfoView( this );
		} else if ( id == DIALOG_GETTINGTRACKINFO ) {
			loadTrackInfo();
		}
	}

	/**
	 * Start loading the info of the pending track: a live stream's status page, unless it failed
	 * last time, or the tags of an asset or a file.
	 */
	private void loadTrackInfo() {
		AudioItem item = pendingAudioItem;
		// The dialogs are swapped after the progress dialog is prepared, never while.
		if ( item == null ) {
			// A missing track is handed to a posted runnable instead of a load.
			handler.post( new Audio380127UnableToGetTrackInfoRunnable( this ) );
		} else if ( item.type.isLiveStream() ) {
			if ( isNewTrackInfo( item.uri ) ) {
				// The loader reports to a listener that holds this screen and the track.
				TrackInfoLoader loader = new TrackInfoLoader( new Audio380127TrackInfoResultListener( this, item ) );
				currentTrackInfoTask = loader;
				loader.execute( item.uri );
			} else {
				// A url that failed last time shows its title and description at once, with no
				// second load.
				showTrackInfo( item, LoadResult.empty() );
			}
		} else if ( item.isAsset() ) {
			// Assets live under the playlist's folder: folder "F" and uri "a.mp3" open "F/a.mp3";
			// with no folder the uri alone is the asset name.
			String folder = ( playlist != null ) ? playlist.folder : null;
			String filename = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			try {
				AssetTrackInfoTask task = new AssetTrackInfoTask( new Audio380127TrackInfoReadyCallback( this, item ) );
				currentTrackInfoTask = task;
				task.execute( getAssets().openFd( filename ) );
			} catch ( IOException e ) {
				e.printStackTrace();
				handler.post( new Audio380127EmptyTrackInfoRunnable( this, item ) );
			}
		} else {
			// Anything neither live nor an asset is read by uri.
			StreamTrackInfoTask task = new StreamTrackInfoTask( new Audio380127TrackInfoReadyCallback( this, item ) );
			currentTrackInfoTask = task;
			task.execute( item.uri );
		}
	}

	/**
	 * @return true if the url is not the last one whose status page failed
	 */
	private boolean isNewTrackInfo( String url ) {
		// A null url counts as not new, so its title is shown without a load.
		return url != null && !url.equals( lastHtml );
	}

	/**
	 * Show a live stream's info: its title, and its status when there is one (null or the empty
	 * result show the title alone).
	 */
	void showTrackInfo( final AudioItem item, final LoadResult info ) {
		handler.post( new Runnable() {
			@Override
			public void run() {
				removeDialog( DIALOG_GETTINGTRACKINFO );
				clearTrackInfo( Audio380127.this );
				String delim = System.getProperty( "line.separator" );
				trackTitle = item.title;
				trackShoutcast = "";
				// Compared by reference with LoadResult.empty(), which stands for no status page.
				if ( info != null && info != LoadResult.empty() ) {
					if ( info.getSongTitle().length() > 0 ) trackTitle = item.title + delim + delim + info.getSongTitle();
					// A status of 0 reads offline and any other value online; the lines are joined
					// by the platform's line separator.
					trackShoutcast = getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + delim
							+ getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + delim
							+ getString( R.string.metadata_peak_listeners, info.peakListeners ) + delim
							+ getString( R.string.metadata_max_listeners, info.maxListeners ) + delim
							+ getString( R.string.metadata_bitrate, info.bitrate );
				}
				// A live stream has no tags, so these sections are hidden.
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = item.description;
				// Scroll is reset and the flag set before the view is filled, since
				// refreshTrackInfoView does nothing while showingTrackInfo is false.
				prepareTrackInfo( Audio380127.this );
				showingTrackInfo = true;
				refreshTrackInfoView( Audio380127.this );
				showDialog( DIALOG_TRACKINFO );
			}
		} );
	}

	/**
	 * The load is over: its task and track are let go.
	 */
	static void clearTrackInfo( Audio380127 audio ) {
		audio.currentTrackInfoTask = null;
		audio.pendingAudioItem = null;
	}

	/**
	 * New info is shown from its top.
	 */
	static void prepareTrackInfo( Audio380127 audio ) {
		audio.trackInfoScrollY = 0;
	}

	/**
	 * Fill the track-info dialog's view from the track fields, while the dialog is meant to show.
	 * Empty sections are hidden.
	 */
	static void refreshTrackInfoView( Audio380127 audio ) {
		final View view = audio.trackInfoView;
		// Before the dialog has been created, or once it is closed, there is nothing to fill.
		if ( !audio.showingTrackInfo || view == null ) return;
		TextView title = (TextView) view.findViewById( R.id.title_text );
		// A missing or empty title shows the no-title text.
		title.setText( audio.trackTitle != null && audio.trackTitle.length() > 0 ? audio.trackTitle : audio.getString( R.string.track_has_no_title ) );
		showSection( view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, audio.trackArtist );
		showSection( view, R.id.album_heading, R.id.album_line, R.id.album_text, audio.trackAlbum );
		showSection( view, R.id.year_heading, R.id.year_line, R.id.year_text, audio.trackYear );
		showSection( view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, audio.trackShoutcast );
		showSection( view, R.id.description_heading, R.id.description_line, R.id.description_text, audio.trackDescription );
		// Scrolled once the new text is laid out.
		final int scrollY = audio.trackInfoScrollY;
		view.post( new Runnable() {
			@Override
			public void run() {
				view.scrollTo( 0, scrollY );
			}
		} );
	}

	private static void showSection( View view, int headingId, int lineId, int textId, String text ) {
		// A null or empty text hides the heading, the rule line and the text together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		view.findViewById( headingId ).setVisibility( visibility );
		view.findViewById( lineId ).setVisibility( visibility );
		TextView textView = (TextView) view.findViewById( textId );
		textView.setText( text );
		textView.setVisibility( visibility );
	}

	// Ringtone, notification sound and alarm sound

	private static int ringtoneType( int requestCode ) {
		// Maps the shared group and request codes to RingtoneManager types; any other code counts
		// as a ringtone.
		switch ( requestCode ) {
			case REQ_CODE_SET_NOTIFICATION:
				return RingtoneManager.TYPE_NOTIFICATION;
			case REQ_CODE_SET_ALARM:
				return RingtoneManager.TYPE_ALARM;
			default:
				return RingtoneManager.TYPE_RINGTONE;
		}
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) no grant is needed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite( this );
	}

	/**
	 * @return false on a device without a phone, such as a Wi-Fi tablet
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager t = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		// A missing telephony service counts as a phone.
		return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Ask to be let write the system settings, then carry on in onActivityResult.
	 */
	private void requestWriteSettingsWithPermission( int requestCode, int index ) {
		// Stored so onActivityResult can carry on with the same kind of sound and row.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showChoiceDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				if ( which == DialogInterface.BUTTON_POSITIVE ) {
					Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
					// The settings screen opens on this package's own entry.
					intent.setData( Uri.parse( "package:" + "com.Calvitro.DJMAAFKANLAHOFFLINE" ) );
					startActivityForResult( intent, REQ_CODE_SET_WRITE_SETTINGS_PERMISSION );
				} else {
					clearPendingRequest();
				}
			}
		} );
	}

	/**
	 * Set the track once the storage permission is granted, asking for it (with a reason first,
	 * if the system says so) when it isn't.
	 */
	private void setRingtoneWithPermission( final int requestCode, int index ) {
		// Stored so onRequestPermissionsResult knows which row to set.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) {
			setRingtone( index, ringtoneType( requestCode ) );
			clearPendingRequest();
		} else if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
			showChoiceDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					if ( which == DialogInterface.BUTTON_POSITIVE ) {
						// The group code doubles as the request code, so the result tells which
						// kind of sound to set.
						ActivityCompat.requestPermissions( Audio380127.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
					} else {
						clearPendingRequest();
					}
				}
			} );
		} else {
			ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
		}
	}

	private void clearPendingRequest() {
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A Yes/No question; No and cancelling drop the pending request.
	 */
	private void showChoiceDialog( String msg, DialogInterface.OnClickListener listener ) {
		new AlertDialog.Builder( this )
				.setMessage( msg )
				.setPositiveButton( android.R.string.yes, listener )
				.setNegativeButton( android.R.string.no, listener )
				.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						clearPendingRequest();
					}
				} )
				.create().show();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if ( requestCode == REQ_CODE_SET_WRITE_SETTINGS_PERMISSION ) {
			// The grant is checked again, whatever resultCode says.
			if ( !canWriteSettings() ) {
				clearPendingRequest();
			} else if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
				// Carries on with the stored request, which may still ask for storage permission.
				setRingtoneWithPermission( pendingRequestCode, pendingTrackIndex );
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch ( requestCode ) {
			case REQ_CODE_SET_RINGTONE:
			case REQ_CODE_SET_NOTIFICATION:
			case REQ_CODE_SET_ALARM:
				// An empty result array, as when the request is interrupted, sets nothing.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingTrackIndex, ringtoneType( requestCode ) );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		// Cleared after every outcome, granted or not.
		clearPendingRequest();
	}

	/**
	 * Ask the ringtone service to set the track as the given kind of sound.
	 */
	private void setRingtone( int index, int type ) {
		String label = getString( type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone );
		AudioItem item = playlist != null ? playlist.getItem( index ) : null;
		// Nothing is set without mounted external storage, a track, a file to save or, for a
		// ringtone, a phone; each case shows its own toast.
		if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, label ), Toast.LENGTH_LONG ).show();
		} else if ( item == null ) {
			Toast.makeText( this, playlist != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		} else if ( item.type.isLiveStream() ) {
			// A live stream has no file to save.
			Toast.makeText( this, getString( R.string.unable_to_set_live_stream, label ), Toast.LENGTH_LONG ).show();
		} else if ( type == RingtoneManager.TYPE_RINGTONE && !isPhoneAvailable() ) {
			Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
		} else {
			// The saving itself is left to SetRingtoneService, given the item, the playlist folder
			// and the type.
			Intent intent = new Intent( this, SetRingtoneService.class );
			intent.putExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_ITEM", item );
			intent.putExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
			intent.putExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_TYPE", type );
			startService( intent );
		}
	}

	// Broadcasts

	/**
	 * The audio service's news, heeded only while it plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// News about another playlist is ignored.
			if ( !isPlayingCurrentPlaylist() ) return;
			String action = intent.getAction();
			if ( ( BROADCAST + "STATE_CHANGED" ).equals( action ) ) {
				// The STATE extra holds a PlaybackState name.
				switch ( AudioService.PlaybackState.valueOf( intent.getStringExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.STATE" ) ) ) {
					case Preparing:
						setStatusText( audioService.getNowPlayingText() );
						updatePlayPauseButtons( true );
						stopBlinking();
						showPosition( 0 );
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons( false );
						blinker.start();
						break;
					case Stopped:
						// Looked up again, since onStop may have cleared it.
						seekBar = (SeekBar) findViewById( R.id.seekbar );
						showPosition( 0 );
						updatePlayPauseButtons( false );
						stopBlinking();
						// Stopping clears a shown title but keeps the no-track text.
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) setStatusText( "" );
						break;
				}
				// Every state change redraws the list.
				notifyListChanged();
			} else if ( ( BROADCAST + "POSITION_CHANGED" ).equals( action ) ) {
				if ( seekBar != null ) showPosition( intent.getIntExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.SEEK_POSITION", 0 ) );
			} else if ( ( BROADCAST + "NOW_PLAYING_TEXT_CHANGED" ).equals( action ) ) {
				String text = intent.getStringExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.NOW_PLAYING_TEXT" );
				// An empty text becomes the no-track text.
				if ( text == null || text.length() == 0 ) {
					text = getString( R.string.no_track );
				} else if ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
					// Once stopped the title is cleared rather than shown.
					text = "";
				}
				setStatusText( text );
			} else if ( ( BROADCAST + "ERROR" ).equals( action ) ) {
				String msg = intent.getStringExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ERROR_MESSAGE" );
				// An error message replaces the status; a missing one changes nothing.
				if ( msg != null ) setStatusText( msg );
			}
		}
	}

	/**
	 * The playlist manager's news: a playlist loaded or expanded, none saved yet, or an error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( ( PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED" ).equals( action ) ) {
				takeManagerPlaylist( true );
			} else if ( ( PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED" ).equals( action ) ) {
				// When nothing could be loaded, the resources are expanded instead.
				expandPlaylist();
			} else if ( ( PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED" ).equals( action ) ) {
				takeManagerPlaylist( false );
				// The expanded list is shown and the spinner stops.
				stopRefreshAnimation();
			} else if ( ( PLAYLIST_MANAGER + "broadcast.ERROR" ).equals( action ) ) {
				// Only a failed expansion ends the refresh.
				String status = intent.getStringExtra( EXTRA + "STATUS" );
				if ( status != null && PlaylistStatus.valueOf( status ) == PlaylistStatus.ERROR_EXPANDING ) {
					stopRefreshAnimation();
				}
			}
		}
	}
}
