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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Listens for clicks on the control-bar buttons and, through PlaylistAdapter, for row taps and row
 * context menus; refreshPlaylistView passes this activity to the adapter in both listener roles,
 * so row events land in onItemClick and onCreateTrackContextMenu.
 */
public class Audio380128 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. A track-info request
     * first shows DIALOG_PROGRESS, whose onPrepareDialog starts the lookup; when the result
     * arrives the progress dialog is removed and DIALOG_TRACK_INFO is shown with the fields filled
     * in.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    // Context menu group ids.
    private static final int MENU_RINGTONE = 1;
    /**
     * Each group id selects one action in onContextItemSelected, while the item id of a menu entry
     * carries the row position, so a single menu item identifies both what to do and which track
     * to do it to.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_PLAY_NEXT = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    /**
     * Returned by getActivityTypeForAnalytics as this screen's type name.
     */
    private static final String EVENT_TYPE = "Audio";

    /**
     * These three codes do double duty: they name the pending sound action stored in
     * pendingRequestCode and they are the request codes passed to
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can tell which sound to set
     * from the code alone. They are not sound types; setSoundWithPermission maps request 3 to type
     * 4.
     */
    private static final int REQUEST_SET_NOTIFICATION_RINGTONE = 2;
    private static final int REQUEST_SET_PHONE_RINGTONE = 1;
    private static final int REQUEST_SET_ALARM_RINGTONE = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending sound action.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    // Sound types passed on to SetRingtoneService.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Sound types sent to SetRingtoneService in the RINGTONE_TYPE extra and turned into labels by
     * getSoundTypeName; any other value makes getSoundTypeName throw IllegalArgumentException.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * KEY_CURRENT_TRACK, KEY_LIST_INDEX and KEY_PLAYER_STATE name values in the activity's
     * getPreferences store, written by savePlaybackState; the other keys name Bundle entries
     * written in onSaveInstanceState and read back in onCreate. KEY_GETTING_TRACK_INFO holds a
     * Parcelable AudioItem rather than a flag.
     */
    private static final String KEY_CURRENT_TRACK       = "currentTrack";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML   = "LastBad7Html";
    private static final String KEY_LIST_INDEX          = "listIndex";
    private static final String KEY_NEED_REFRESH_ITEM = "NeedRefreshAction";
    private static final String KEY_PLAYER_STATE        = "playerState";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_SHOWING_TRACK_INFO   = "ShowingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_STATUS_TEXT                = "StatusText";
    private static final String KEY_TRACK_INFO_ALBUM       = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST      = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY     = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_SHOUTCAST   = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_TITLE       = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_YEAR        = "TrackInfoYear";

    /**
     * Repeat and shuffle modes are stored under these keys in the named preference file from
     * getPrefs as enum names, and read back with valueOf, so a stored value has to be an exact
     * constant name of the matching enum.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * File name handed to the playlist manager for LOAD, SAVE and EXPAND requests and to
     * createLoadIntent, so every path reads and writes the same saved playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio380128_playlist.json";

    /**
     * Merged into the cache service's data each time cacheConnection connects.
     */
    private static final String CACHE_FILE_NAME =
        "Audio380128_cache.dat";

    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves it through AppInfo.getAppId; the share paths use it to name
     * the app when no track text is available.
     */
    int appNameId = -1;
    /**
     * Pending sound action and row index, -1 meaning none. They are set before the write-settings
     * or storage-permission detours and read again when those return, and are reset to -1 when the
     * user declines or cancels and after the action completes.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cached lazily by findViewById; updatePlayPauseButtons keeps exactly one of the two visible
     * when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused by showToast so a new message replaces the text of the toast on screen instead of
     * stacking another one.
     */
    private Toast toast = null;

    /**
     * Both colors start at the same fixed value and are replaced by applyToolbarTheme, from the
     * toolbar theme or from the swatch title color. activeColor tints the transport buttons, title
     * and times; inactiveColor tints shuffle and repeat when their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set in onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested is set as soon as bindService is called, so onStart does not bind a second
     * time while a connection is pending, and onStop still unbinds a request that has not
     * connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Connection for the playback service bound in onStart and playTrackAt. Connecting wires the
     * service in, refreshes the control bar and reconciles the two playlists; disconnecting only
     * clears serviceBound and leaves audioService set.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( final ComponentName name,
            final IBinder service )
        {
            // The binder holds a reference to the service object; the null checks below and
            // elsewhere treat a null result as no service.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Refreshing first lets the control bar show the service's current track and position
            // even when no playlist has been loaded yet.
            refreshPlaybackUi();

            if ( audioService != null && isPlayingPlaylist() &&
                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) ) {
                // Playback was paused while we were away; blink the
                // elapsed time to show it.
                startBlinking();
            }

            // Reconciles the lists only when both the activity and the service exist. A non-empty
            // service playlist that isSameAs ours replaces our instance, so both sides share one
            // current index and state; a missing or empty service playlist is replaced by ours; a
            // non-empty, different service playlist is left playing untouched.
            if ( playlist != null && audioService != null )
            {
                Playlist playerPlaylist =
                    audioService.getPlaylist();
                if ( (playerPlaylist != null) &&
                    (playerPlaylist.size() != 0) )
                {
                    if ( playlist.isSameAs(playerPlaylist) )
                    {
                        // The service was playing the same playlist,
                        // so use its instance.
                        playlist = playerPlaylist;
                        // Resetting startIndex and turning auto-play off keeps the handover from
                        // starting playback by itself; playback starts only through the explicit
                        // play paths below.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );

                        // The rows are rebound to the service's instance so their current-track
                        // highlight follows what the service is actually playing.
                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( playerPlaylist );
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }

                // An explicit track index from the launching intent wins over the plain
                // start-at-first-track request. Both are cleared, so auto-play fires at most once
                // per launch. As in refreshAdapter, playback starts only when the service is
                // stopped, or paused on a different playlist.
                boolean mayPlay = audioService.isStopped() == true ||
                    ( audioService.isPaused() == true && playlist.isSameAs( audioService.getPlaylist() ) == false );
                if( autoPlayTrackIndex >= 0 ) {
                    if ( mayPlay ) {
                        playTrackAt( autoPlayTrackIndex );
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    if ( mayPlay ) {
                        playTrackAt( 0 );
                    }
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are refreshed last, once the service is known, because
            // getRepeatMode and getShuffleMode fall back to the service when no preferences are
            // available.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected( final ComponentName name )
        {
            // audioService keeps its reference here; isPlayingPlaylist and the other checks still
            // see it until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * The cache service and its binding flag are filled by cacheConnection; the download, delete
     * and reset-position menu actions use the service directly when it is set and fall back to
     * service intents when it is null.
     */
    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection =
        new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( final ComponentName name,
            final IBinder service )
        {
            audioCacheService =
                (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            // After this point audioCacheService is usable by the context-menu actions and by
            // CacheSyncTask.
            cacheBound = true;

            // setCurrentFile runs before mergeCacheFile, and the two calls name different files.
            audioCacheService.setCurrentFile( "audio_cache.dat" );
            // Sets the service's current file to a shared name and then merges this screen's own
            // cache file into it, so records kept under CACHE_FILE_NAME become visible through the
            // shared file.
            audioCacheService.mergeCacheFile( CACHE_FILE_NAME );
        }

        @Override
        public final void onServiceDisconnected( final ComponentName name )
        {
            cacheBound = false;
            // Cleared together with the binding flag; audioCacheService itself keeps its
            // reference.
            cacheSetup = null;
        }
    };

    /**
     * Feature switches for the context-menu entries and the share action; each starts true and
     * gates both whether an entry is added and whether its selection is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Drives the paused-state blink of the elapsed-time label: startBlinking starts it when
     * playback is paused and stopBlinking stops it and makes the label visible again.
     */
    private BlinkController blinkTimer = new BlinkController(
        new Runnable() {
            @Override
            public final void run()
            {
                // Each tick shows the label if blinkVisible is set and hides it otherwise, then
                // flips the flag. Starting from false, the first tick hides the label, the second
                // shows it, and so on.
                if ( currentTimeView != null ) {
                    currentTimeView.setVisibility( blinkVisible
                        ? View.VISIBLE : View.INVISIBLE );
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    private boolean blinkVisible = false;

    /**
     * Created on the main thread with the activity, so runnables posted from the track-info
     * callbacks run there and may touch views and call showDialog or removeDialog.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Polls the service once a second while it plays: moves the seek bar, updates the elapsed
     * time, then schedules itself again on the seek bar. refreshPlaybackUi starts the first run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null && seekBar != null )
            {
                int seekPosition = audioService.getPosition();
                // A position of -1 means the service has none yet; the label then falls back to
                // 0:00 instead of formatting -1.
                if ( seekPosition != -1 )
                {
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormatter.format(seekPosition) );
                }
                else
                {
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( "0:00" );
                }

                // Rescheduling stops once the service is no longer playing; a later Playing
                // broadcast calls refreshPlaybackUi, which schedules a fresh run.
                if ( audioService.isPlaying() != false )
                {
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
        }
    };

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * autoPlayTrackIndex comes from the launching intent's AutoPlayTrack extra and autoPlayPending
     * marks a fresh launch that may start the first track. Both are one-shot: refreshPlaylistView
     * or onServiceConnected consumes them, whichever first has both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set in onCreate; playTrackAt, refreshPlaybackUi and the receivers call getAdapter on it
     * without a null check, so it has to be present after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh action, and null again when that action is
     * removed; startRefreshSpinner records a deferred start in startProgressWhenReady while it is
     * null.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private AudioCacheApi cacheSetup;

    /**
     * Cancelled and dropped in onStop so no background pass outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share text for one track. Example: title "Song", artist "A", album "B" and a
     * shareable uri "u" give "Song (A, B) u". With no title only the uri is used, and a non-empty
     * result goes through the listening_to string.
     */
    private String getSharedText( AudioItem item )
    {
        String text = "";
        if ( item != null )
        {
            String title = item.title;
            if ( title != null && title.length() > 0 )
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // A part counts only when non-null and non-empty, so a blank artist adds neither
                // text nor a separator.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if ( hasArtist || hasAlbum || hasYear )
                {
                    // Append the known details as "title (artist, album, year)".
                    String details = "";
                    if ( hasArtist )
                    {
                        details = artist;
                    }
                    if ( hasAlbum )
                    {
                        // Parts are joined with ", " in artist, album, year order; with no artist,
                        // album "B" and year "2001" the details become "B, 2001" and the title
                        // "Song (B, 2001)".
                        details = details.length() > 0 ? details + ", " + album : album;
                    }
                    if ( hasYear )
                    {
                        details = details.length() > 0 ? details + ", " + year : year;
                    }
                    title = title + " (" + details + ")";
                }

                // Only shareable items append their uri; other items share the decorated title
                // alone.
                if ( item.isShareable() )
                {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                // With no title, the uri alone is shared, and an empty uri leaves the text empty.
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 )
                {
                    text = item.uri;
                }
            }
        }

        // An empty result stays empty rather than becoming the formatted listening_to text, so
        // callers can detect it and substitute the app-name message.
        return ( text.length() > 0 ) ? getString( R.string.listening_to, text ) : text;
    }

    /**
     * Maps a sound type (1, 2 or 4) to its label for error toasts. Request codes do not fit here:
     * passing REQUEST_SET_ALARM_RINGTONE (3) would throw, which is why setSoundWithPermission maps
     * codes to types first.
     */
    private String getSoundTypeName( int soundType )
    {
        int resId;
        switch ( soundType )
        {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + soundType );
        }

        return getString( resId );
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and that a ringtone is only set on a device with telephony;
     * the first failed check shows a long toast. When all pass, SetRingtoneService receives the
     * item, the playlist folder and the sound type, and replies with broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void startSetRingtone( int itemIndex, int ringtoneType )
    {
        String storageState = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(storageState) == false )
        {
            String actionDesc = getString(
                R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType) );
            Toast.makeText( this, actionDesc, Toast.LENGTH_LONG ).show();
        }
        else
        {
            if ( playlist == null )
            {
                Toast.makeText( this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                AudioItem item = null;
                // An invalid index leaves item null, which ends in the could-not-get-selected-item
                // toast rather than an exception.
                if ( playlist.isValidIndex(itemIndex) != false )
                {
                    item = playlist.getItem( itemIndex );
                }

                if ( item != null )
                {
                    if ( item.type.isLiveStream() != false )
                    {
                        String actionDesc =
                            getString( R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType) );
                        Toast.makeText(this, actionDesc,
                            Toast.LENGTH_LONG).show();
                    }
                    else if( !hasPhoneService()
                             && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent( this,
                            SetRingtoneService.class );
                        intent.putExtra(
                            "com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder travels with the item so the service has both the
                        // track and the folder its uri belongs to.
                        intent.putExtra(
                            "com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService( intent );
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG ).show();
                }
            }
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Looks the label up on first use and does nothing when the layout lacks it, so callers never
     * need their own null check.
     */
    private void setCurrentTimeText( String timeText )
    {
        if ( currentTimeView == null )
        {
            currentTimeView =
                (TextView)findViewById( R.id.time_current );
        }

        if ( currentTimeView != null )
        {
            currentTimeView.setText( timeText );
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration label.
     */
    private void setTotalTimeText( String timeText )
    {
        if ( totalTimeView == null )
        {
            totalTimeView =
                (TextView)findViewById( R.id.time_total );
        }

        if ( totalTimeView != null )
        {
            totalTimeView.setText( timeText );
        }
    }

    /**
     * Re-fetched by refreshPlaybackUi and resetSeekBar and cleared in onStop, so receivers and
     * updaters running after onStop skip their seek-bar work.
     */
    private SeekBar seekBar;

    /**
     * Contents of the track-info dialog, filled by the lookup callbacks and by
     * showTrackInfoDialog, shown by onPrepareDialog and saved across recreation. A null or empty
     * value hides its whole section in the dialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing; it is
     * saved in the bundle and compared against the no_track string to decide whether the title may
     * be replaced.
     */
    private String statusText;

    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the resource track list can be expanded by the playlist manager; it decides
     * whether the playlist is saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True while the track-info dialog is meant to be open; the dialog's OK and cancel clear it,
     * and onPrepareDialog does not fill the dialog while it is false.
     */
    boolean showingTrackInfo;

    /**
     * Scroll position of the TrackInfo description TextView.
     */
    int trackInfoScrollY;

    /**
     * Receivers are registered in onStart only when the field is null and unregistered and nulled
     * in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The activity's view of the playlist. It can be replaced by the service's instance in
     * onServiceConnected and by the manager's result in PlaylistManagerReceiver, so other code
     * should not hold on to an old reference.
     */
    private Playlist playlist;

    /**
     * Installs the adapter on first call and swaps the playlist into it on later calls, restores
     * the scroll position saved by savePlaybackState, then consumes the auto-play request. Without
     * a playlist or a service the auto-play flags stay set for onServiceConnected to handle.
     */
    private void refreshPlaylistView()
    {
        if ( recyclerView == null )
        {
            return;
        }

        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter(new PlaylistAdapter( this, this,
                this, playlist, R.layout.audio_list_row_audio380128) );
        }
        else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // getPreferences is the activity-private store used by savePlaybackState; it is a
        // different file from the one getPrefs returns.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null )
        {
            int topIndex = prefs.getInt( KEY_LIST_INDEX, 0 );

            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( topIndex );
            }
        }

        // Example: a launch with AutoPlayTrack 2 while the service is paused on another playlist
        // plays track 2; if the service is already playing, nothing starts, but the request is
        // still cleared.
        if ( playlist != null && audioService != null ) {
            boolean samePlaylist;

            if ( autoPlayTrackIndex >= 0 ) {
                samePlaylist = playlist.isSameAs( audioService.getPlaylist() );

                // Playback starts only when the service is stopped, or paused on a different
                // playlist. A service that is already playing keeps going.
                if ( audioService.isStopped() == true ||
                     ( audioService.isPaused() == true && samePlaylist == false ) ) {
                    playTrackAt( autoPlayTrackIndex );
                }

                autoPlayTrackIndex = -1;
            } else if ( autoPlayPending ) {
                samePlaylist = playlist.isSameAs( audioService.getPlaylist() );

                if ( audioService.isStopped() == true ||
                     ( audioService.isPaused() == true && samePlaylist == false ) ) {
                    playTrackAt( 0 );
                }

            } else {
                // With nothing requested there is nothing to clear, so the method ends here.
                return;
            }

            // Clears the plain start request after either branch, so a later refresh cannot start
            // playback again.
            autoPlayPending = false;
        }
    }

    /**
     * Marks the track current in the local playlist, looks it up through the adapter, and, if both
     * the item and the service exist, hands the playlist to the service and sends its play action
     * with TRACK_INDEX. Nothing is sent when either is missing, although the local index has
     * already moved.
     */
    private void playTrackAt( int trackIndex ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }

        // recyclerView has to be non-null here; the adapter is the source of the tapped item.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem clickedItem;
        if ( adapter != null ) {
            clickedItem = (AudioItem)adapter.getItem( trackIndex );
        } else {
            clickedItem = null;
        }
        if ( clickedItem != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );

            // Using the service's own play action and class lets the intent reach whatever service
            // instance is bound.
            Intent playIntent = new Intent(
                audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", trackIndex);
            startService( playIntent );

            // Dropping the cached title view makes refreshPlaybackUi treat the title as stale and
            // reset it to the service's now-playing text for the new track.
            titleView = null;

            // When the service is not bound yet, binding with the same intent lets
            // onServiceConnected do the UI refresh; otherwise the refresh happens right away.
            if ( serviceBound == false )
            {
                bindRequested = true;
                bindService( playIntent, playbackConnection,
                    BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Puts the control bar in one of two states. With no service, or a service playing another
     * playlist, everything is reset to idle and the rows are rebound. Otherwise the seek bar is
     * enabled and, when the service has a track, filled with its duration, position, times and
     * title, the one-second updater is started while playing, the drag listener is installed and
     * the play/pause buttons are updated.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById( R.id.seekbar );

        if ( seekBar != null ) {
            if ( audioService == null || isPlayingPlaylist() == false )
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // The title is replaced only when no view is cached, no status has been set,
                    // or the status is the no_track text, so a message set since, such as an error
                    // text, stays visible.
                    if ( titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)) )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    int seekPosition = audioService.getPosition();
                    String seekTime;
                    if ( seekPosition != -1 )
                    {
                        seekBar.setProgress( seekPosition );
                        seekTime = TimeFormatter.format( seekPosition );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        seekTime = "0:00";
                    }
                    setCurrentTimeText( seekTime );

                    int duration = audioService.getDuration();
                    String totalTime;
                    // A duration of -1 means unknown and shows as 0:00.
                    if ( duration != -1 )
                    {
                        totalTime = TimeFormatter.format( duration );
                    }
                    else
                    {
                        totalTime = "0:00";
                    }
                    setTotalTimeText( totalTime );

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(
                        final SeekBar seekBar, final int progress,
                        final boolean fromUser )
                    {
                        // Only drags by the user seek; progress set by the updater or by
                        // broadcasts arrives with fromUser false and so does not feed back into
                        // the service.
                        if ( fromUser && audioService != null )
                        {
                            // Seeking happens only while the service plays this playlist;
                            // otherwise only the elapsed label follows the thumb.
                            if ( isPlayingPlaylist() != false )
                            {
                                audioService.seekTo( progress );
                            }

                            setCurrentTimeText(
                                TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(
                        final SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(
                        final SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons( audioService.isPlaying() );
            }
        }
    }

    /**
     * Reads the stored mode with OFF as the default. valueOf does not return null, so the
     * fallbacks below run only when getPrefs returns null: first the local playlist's mode, then
     * the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            String repeatModeString = prefs.getString( PREF_KEY_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name() );
            repeatMode = Playlist.RepeatMode.valueOf( repeatModeString );
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            String shuffleModeString = prefs.getString(
                PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() );
            shuffleMode = Playlist.ShuffleMode.valueOf( shuffleModeString );
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A named private preference file that holds the repeat and shuffle modes; separate from the
     * activity-private store used for list and playback position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Stores the first completely visible row (0 when none is fully visible) and, with a playlist,
     * its playback state name and current index. Nothing is written when layoutManager is null.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState()
    {
        if ( layoutManager != null )
        {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listPosition == RecyclerView.NO_POSITION )
            {
                listPosition = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( KEY_LIST_INDEX, listPosition );

                    if ( playlist != null ) {
                        editor.putString( KEY_PLAYER_STATE,
                                          playlist.playbackState.name() );
                        editor.putInt( KEY_CURRENT_TRACK, playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and playlist both exist and isSameAs reports the service's list
     * as ours; the UI uses it to decide whether service state applies to this screen.
     */
    private boolean isPlayingPlaylist()
    {
        if ( audioService == null || playlist == null ||
            playlist.isSameAs(audioService.getPlaylist()) == false )
        {
            return false;
        }

        return true;
    }

    private TextView titleView;

    /**
     * Publishes the playlist through the manager's static slot before starting the SAVE action, so
     * the slot is filled when the service handles the request; the file name decides where the
     * playlist is written.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.action.SAVE", null,
            this, Audio380128_PlaylistManager.class );

        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE_NAME);

        // Save to singleton reference, so service can work with it
        Audio380128_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }

    /**
     * A negative position, such as a row without a valid adapter position, is ignored.
     */
    @Override
    public final void onItemClick( int position )
    {
        if ( position < 0 )
        {
            return;
        }

        playTrackAt( position );

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * An invalid position leaves the menu empty. Every entry carries the row position as its item
     * id so onContextItemSelected can find the track again; the ringtone entry also requires
     * telephony, and a null item still gets the sound and share entries under a generic header.
     */
    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int position )
    {
        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.getItem( position );
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( MENU_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( ringtoneEnabled && hasPhoneService() )
            {
                menu.add( MENU_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone );
            }

            if ( notificationEnabled )
            {
                menu.add( MENU_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound );
            }

            if ( alarmEnabled )
            {
                menu.add( MENU_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound );
            }

            if ( shareEnabled )
            {
                menu.add( MENU_SHARE, position, 0,
                    R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so the text is kept for saving and
     * comparison even when the title view does not exist.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;

        if ( titleView == null )
        {
            titleView = (TextView)findViewById( R.id.track_title );
        }

        if ( titleView != null )
        {
            titleView.setText( title );
        }
    }

    /**
     * Pause shows only when playing is true and the service plays this playlist; otherwise play
     * shows. When both views exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        boolean showPause;

        // Pause shows only while playing on this screen's own playlist.
        showPause = ( (playing == true) && (isPlayingPlaylist() != false) );

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById( R.id.play );
        }

        if ( playButton != null ) {
            if ( showPause != false ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }

        if ( pauseButton != null ) {
            if ( showPause != false ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last URL whose live-stream lookup failed as a non-status page or an HTTP error; isNewHtml
     * skips lookups for it. volatile makes a write from one thread visible to reads on another,
     * and the value is saved across recreation.
     */
    volatile String lastFetchedHtml;

    /**
     * The running track-info loader, cancelled when the progress dialog is cancelled and in
     * onDestroy; the loader callbacks clear it when they finish.
     */
    LoadTrackInfoTask pendingTask;

    /**
     * Before API 23 (M) no runtime write-settings grant exists, so the method returns true; from M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean value = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            value = Settings.System.canWrite( this );
        }
        return value;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported phone type of
     * NONE returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tmgr = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return (tmgr == null) ||
          (tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh action with an indeterminate progress view. Before the menu exists,
     * startProgressWhenReady records the request and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
            startProgressWhenReady = false;
        }
        else
        {
            // Can't start the animation now, but, we can at onCreateOptionsMenu
            startProgressWhenReady = true;
        }
    }

    /**
     * Finds the seek bar if needed, rewinds it to 0 and resets the elapsed label to 0:00.
     */
    private void resetSeekBar()
    {
        if ( seekBar == null ) {
            seekBar = (SeekBar)findViewById( R.id.seekbar );
        }

        if ( seekBar != null ) {
            seekBar.setProgress( 0 );
        }

        setCurrentTimeText( "0:00" );
    }

    /**
     * Restores the plain refresh action and also cancels any deferred start, so a menu created
     * later does not spin.
     */
    private void stopRefreshSpinner()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView( refreshMenuItem, (View) null );
        }
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if ( blinkTimer != null ) {
            blinkTimer.start();
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon( getShuffleMode() );
        updateRepeatIcon( getRepeatMode() );
    }

    /**
     * Prepares a newly loaded playlist before the service gets it: when the service already plays
     * a list, its current track and playback state carry over to newPlaylist, and newPlaylist then
     * becomes the service's list. If the service's list matches neither the old nor the new
     * playlist, the method returns and the service keeps its own list.
     */
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist playerPlaylist = audioService.getPlaylist();
            if ( playerPlaylist != null )
            {
                Playlist.prepare();

                if ( playerPlaylist.matches( playlist ) == false )
                {
                    if ( playerPlaylist.isSameAs( newPlaylist ) == false )
                    {
                        return;
                    }

                    // The service's index is trusted only when its list still holds the service's
                    // current item there. Otherwise the current item is searched in the new list,
                    // first as an item and then by uri; for example, a track at index 1 that moved
                    // to index 4 is found at 4, and that becomes the new current index.
                    int playerTrack = playerPlaylist.getCurrentIndex();
                    if ( playerTrack == -1 ||
                        AudioItem.areSame(playerPlaylist.getItem(
                        playerTrack), audioService.getCurrentItem()) == false ) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if ( currentTrack != null )
                        {
                            // Look for the current track by the item itself,
                            // then by its uri.
                            playerTrack = newPlaylist.indexOf(
                                currentTrack );
                            if ( playerTrack == -1 )
                            {
                                playerTrack = newPlaylist.indexOfUri(
                                    currentTrack.uri );
                            }
                        }
                        else
                        {
                            playerTrack = -1;
                        }
                    }

                    // A track not found (-1) leaves the new list's current index as it was.
                    if ( newPlaylist.isValidIndex(playerTrack) )
                    {
                        newPlaylist.setCurrentIndex(playerTrack);
                    }
                }

                // The playback state is copied whenever the service has a playlist, including the
                // matching case where the index step above is skipped.
                newPlaylist.playbackState =
                    audioService.getPlaybackState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( !"com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                "com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: LOADED and EXPANDED install the new list, NOT_LOADED
     * falls back to expanding from resources, and ERROR stops the spinner for expand failures.
     * SAVED produces no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( final Context context, final Intent intent )
        {
            String action = intent.getAction();

            if ( "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action) )
            {
                // Decided against the old playlist before it is replaced: the service is updated
                // only when it exists and either has no playlist or has the same one as ours.
                boolean updateService = true;
                if ( audioService == null || (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs( playlist )) )
                {
                    updateService = false;
                }

                // The modes are read before the swap so the user's stored shuffle and repeat
                // choices override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio380128_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new list first, so the auto-play inside
                    // refreshPlaylistView works against the list the service will play; the modes
                    // and icons are refreshed, and the list is saved back through the manager.
                    syncServicePlaylist( playlist );

                    refreshPlaylistView();

                    updateModeIcons();

                    savePlaylist();

                    if ( updateService ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    // After the swap, the control bar and the paused blink are refreshed for the
                    // new list, as in onServiceConnected.
                    refreshPlaybackUi();

                    if ( audioService != null && isPlayingPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                }
                return;
            }

            if ( "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action) )
            {
                // Expanding from the resource arrays also starts the refresh spinner; the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }

            // Same handover as PLAYLIST_LOADED, minus the save (the EXPAND request already asked
            // for saving after expanding) and the control-bar refresh. The spinner stops even if
            // the manager's slot is empty.
            if ( "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action) )
            {
                boolean updateService = true;
                if ( audioService == null || (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs( playlist )) )
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio380128_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshPlaylistView();

                    updateModeIcons();

                    if ( updateService ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            // PlaylistStatus.valueOf needs an exact constant name in the STATUS extra. Only
            // ERROR_EXPANDING has a visible effect, stopping the spinner that expandPlaylist
            // started.
            if ( !"com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action) &&
                "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.broadcast.ERROR"
                .equals(action) )
            {
                String errorCodeString = intent.getStringExtra(
                    "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS" );

                if ( errorCodeString != null )
                {
                    PlaylistStatus errorCode = PlaylistStatus.valueOf( errorCodeString );
                    switch ( errorCode )
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Turns the playback service's local broadcasts into UI updates. Every broadcast is dropped
     * while the service is not playing this playlist, so another screen's playback does not move
     * this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Only react while the service plays this activity's playlist.
            if ( isPlayingPlaylist() == false )
            {
                return;
            }

            if ( "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateString = intent.getStringExtra(
                    "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.STATE" );
                intent.getIntExtra(
                    "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0 );
                // valueOf needs the STATE extra to name a PlaybackState constant.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(stateString);

                // Preparing shows the new track's title and the pause button and rewinds the time;
                // Stopped rewinds, shows play and clears the title unless it already shows
                // no_track; Playing runs a full refresh, which restarts the updater; Paused shows
                // play and starts the blink.
                switch ( playbackState )
                {
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayPauseButtons( true );

                        stopBlinking();

                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTimeText( "0:00" );
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons( false );
                        stopBlinking();

                        if ( statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false )
                        {
                            setTrackTitle( "" );
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons( false );
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change rebinds the rows so their per-track indicators match the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED".equals(action) )
            {
                // Moves the seek bar and label to the broadcast position, 0 when the extra is
                // missing.
                if ( seekBar != null ) {
                    int seekPosition = intent.getIntExtra(
                        "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormatter.format(seekPosition) );
                }
            }
            else if ( "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String text = intent.getStringExtra(
                    "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.NOW_PLAYING_TEXT" );

                // An empty text becomes no_track. A text that arrives while the service is stopped
                // clears the title instead, unless it already shows no_track, matching the Stopped
                // case above.
                if ( text == null || text.length() == 0 ) {
                    text = getString( R.string.no_track );
                } else {
                    if ( audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
                        if ( statusText != null &&
                            statusText.equals(
                            getString(R.string.no_track)) == false ) {
                            text = "";
                        }
                    }
                }

                setTrackTitle( text );
            }
            else if ( !"com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED".equals(action)
                && "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR".equals(action) )
            {
                String errorText = intent.getStringExtra(
                    "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ERROR_MESSAGE" );

                if ( errorText != null ) {
                    setTrackTitle( errorText );
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist track with the
     * files on disk and with the playback service. The activity field must be set before execute,
     * because doInBackground reads the activity's playlist and services on the worker thread. The
     * Boolean result reports whether any record changed, and onPostExecute then rebinds the rows
     * on the main thread; cancellation is checked between tracks.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio380128 activity;

        @Override
        protected final Object doInBackground( final Object[]
            params )
        {
            boolean updateAdapter = false;

            if ( activity.playlist != null &&
                 activity.audioCacheService != null )
            {
                // autoCache gates marking downloads as saved and keeping saved flags; autoDownload
                // gates starting queued downloads.
                boolean autoCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isStorageAvailable();

                // With a playback service the pass repairs saved flags, starts queued downloads
                // and mirrors the service's state onto the current track; without one it only
                // repairs saved flags.
                if ( activity.audioService != null )
                {
                    // With a running service, even if it's paused, we check every
                    // item of the playlist.

                    final boolean showingCurrentSong = (activity.playlist.
                        isSameAs( activity.audioService.getPlaylist()));
                    AudioItem currentSong;

                    if ( showingCurrentSong != false ) {
                        currentSong = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, the current song is a placeholder,
                        // and isCurrentSong is acted on only together with showingCurrentSong.
                        currentSong = AudioItem.empty();
                    }

                    for ( int i = 0, nItems = activity.playlist.size();
                          (i < nItems) && !isCancelled(); ++i ) {
                        final AudioItem track = activity.playlist.getItem(i);

                        if ( track != null ) {
                            String key = track.uri;
                            boolean isCurrentSong = track.matches( currentSong );

                            if ( activity.audioCacheService.containsItem(key) ) {
                                CacheItem item =
                                    activity.audioCacheService.getItem(key);

                                // Unsaved DOWNLOADED records become saved when auto-cache is on
                                // and the file exists, and fall back to NONE otherwise; saved
                                // records lose the flag when auto-cache is off or their file is
                                // gone. For example, a saved track whose file was deleted is
                                // unflagged and its row is refreshed.
                                if ( item.saved != true ) {
                                    if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        final boolean cachedFileExists = autoCache
                                            && ((activity.audioCacheService != null
                                            && item.filePath != null
                                            && item.filePath.length() > 0 &&
                                            new File(activity.audioCacheService.
                                            getFilePath(item.filePath)).exists()));
                                        if (cachedFileExists != false) {
                                            activity.audioCacheService.setItemSavedFlag(key, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheStatus.NONE);
                                        }
                                        updateAdapter = true;
                                    }
                                } else {
                                    final boolean shouldDelete = (autoCache != true)
                                        || ((activity.audioCacheService == null)
                                        || (item.filePath == null)
                                        || (item.filePath.length() == 0) ||
                                        (new File(activity.audioCacheService.
                                        getFilePath(item.filePath)).exists() != true));
                                    if ( shouldDelete != false ) {
                                        activity.audioCacheService.setItemSavedFlag(key,false);
                                        updateAdapter = true;
                                    }
                                }

                                CacheItem.CacheStatus status = item.status;
                                // Queued items start downloading only when storage can be written
                                // and the track is cacheable and not live.
                                if ( autoDownload != false &&
                                     status == CacheItem.CacheStatus.QUEUED ) {
                                    if ( track.isCacheable() != false &&
                                         track.type.isLiveStream() == false ) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ( (status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                                    && (showingCurrentSong == false || isCurrentSong == false) ) {
                                    activity.audioCacheService.setItemStatus(
                                        key, CacheItem.CacheStatus.STOPPED);
                                    updateAdapter = true;
                                }
                            }

                            // The current track takes STREAMING or PLAYING from the service, or
                            // PAUSED; a service that is neither leaves the record as it is.
                            if ( showingCurrentSong != false && isCurrentSong != false ) {
                                if ( activity.audioService.isPlaying() != false ) {
                                    CacheItem.CacheStatus status;

                                    if ( activity.audioService.isStreaming() != false ) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }

                                    activity.audioCacheService.setItemStatus(key,
                                        status);
                                    updateAdapter = true;
                                } else if ( activity.audioService.isPaused() != false ) {
                                    activity.audioCacheService.setItemStatus(key,
                                        CacheItem.CacheStatus.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Ensure all the files marked as saved actually have a saved file,
                    // if auto-cache is enabled.

                    for ( int i = 0, nItems = activity.playlist.size();
                        (i < nItems) && !isCancelled(); ++i )
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if ( track != null ) {
                            String key = track.uri;
                            if ( activity.audioCacheService.containsItem(key)) {
                                CacheItem item = activity.audioCacheService.getItem(key);

                                if ( item.saved == true ) {
                                    final boolean shouldDelete = (autoCache != true)
                                        || ((activity.audioCacheService == null)
                                        || (item.filePath == null)
                                        || (item.filePath.length() == 0) ||
                                        (new File(activity.audioCacheService.
                                            getFilePath(item.filePath)).exists() != true ));
                                    if ( shouldDelete != false ) {
                                        activity.audioCacheService.setItemSavedFlag(key,false);
                                        updateAdapter = true;
                                    }
                                } else if ( item.status == CacheItem.CacheStatus.DOWNLOADED ) {
                                    final boolean cachedFileExists = autoCache
                                        && ((activity.audioCacheService != null
                                        && item.filePath != null
                                        && item.filePath.length() > 0 && new File(
                                        activity.audioCacheService.
                                            getFilePath(item.filePath)).exists()));
                                    if (cachedFileExists != false) {
                                        activity.audioCacheService.setItemSavedFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheStatus.NONE);
                                    }
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean( updateAdapter );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( final Object result )
        {
            Boolean updateAdapterResult = (Boolean)result;

            // Rows are rebound only when the pass finished uncancelled, changed something and the
            // list view still exists.
            if ( (isCancelled() == false) && (updateAdapterResult == true) &&
                activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns from the system write-settings screen. If the grant is now held and a sound action
     * is pending, it continues to the storage-permission step; otherwise the pending action is
     * dropped. The superclass sees every result, including this one.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode,
        Intent data )
    {
        if ( requestCode == REQUEST_SETTINGS_PERMISSION )
        {
            if( canWriteSettings() )
            {
                if( (pendingRequestCode != -1)
                    && (pendingTrackIndex != -1) )
                {
                    setSoundWithPermission(pendingRequestCode,
                        pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick( View view )
    {
        if ( view == null )
        {
            return;
        }

        // Dispatches on the clicked view's id; ids not listed are ignored.
        int viewId = view.getId();
        if ( viewId == R.id.play )
        {
            // Play hands the playlist to the service and resumes at the playlist's current index,
            // or index 0 without a playlist.
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;

                Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
                playIntent.putExtra(
                    "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex()
                        : 0 );
                playIntent.putExtra(
                    "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0 );
                startService( playIntent );

                getEventName();

                getActivityTitleForAnalytics();
            }
        }
        else if ( viewId == R.id.pause )
        {
            if ( audioService != null )
            {
                Intent pauseIntent = new Intent(
                    audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService( pauseIntent );
            }
        }
        else if ( viewId == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService( stopIntent );
            }
        }
        else if ( viewId == R.id.prev )
        {
            // Previous and next go through the service while it plays this playlist; otherwise
            // they only move the local selection and rebind the rows, without starting playback.
            if ( isPlayingPlaylist() != false )
            {
                Intent prevIntent = new Intent(
                    audioService.getPrevAction(),
                    null, this, audioService.getClass());
                startService( prevIntent );
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ( viewId == R.id.next )
        {
            if ( isPlayingPlaylist() != false )
            {
                Intent nextIntent = new Intent(
                    audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService( nextIntent );
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ( viewId == R.id.indicator_shuffle )
        {
            // The shuffle indicator toggles between the two modes, with a short toast naming the
            // new state.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on) );
            }
            else
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off) );
            }
        }
        else if ( viewId == R.id.indicator_repeat )
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch ( repeatMode )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song) );
                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs) );
                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off) );
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id carries the row position set in onCreateTrackContextMenu; -1 means an item
        // that did not come from those rows.
        int itemId = item.getItemId();
        if ( itemId == -1 )
        {
            return super.onContextItemSelected( item );
        }

        int groupId = item.getGroupId();
        // Remembers the track and shows the progress dialog; onPrepareDialog starts the lookup for
        // pendingItem and then replaces the dialog with the track info.
        if ( groupId == MENU_TRACK_INFO )
        {
            if ( playlist != null )
            {
                AudioItem track = playlist.getItem( itemId );
                if ( track != null )
                {
                    track.type.isLiveStream();
                    pendingItem = track;
                    showDialog( DIALOG_PROGRESS );
                }
            }
            return true;
        }

        switch ( groupId )
        {
        // Each sound action needs two grants: the write-settings grant is checked here, and
        // setSoundWithPermission then checks storage access. Without the first, the request is
        // parked and the user is asked to open the system settings screen.
        case MENU_RINGTONE:
            if ( ringtoneEnabled )
            {
                if ( canWriteSettings() )
                {
                    setSoundWithPermission( REQUEST_SET_PHONE_RINGTONE, itemId );
                    return true;
                }
                requestWriteSettingsPermission( REQUEST_SET_PHONE_RINGTONE, itemId );
                return true;
            }
            break;

        case MENU_NOTIFICATION_SOUND:
            if ( notificationEnabled )
            {
                if ( canWriteSettings() )
                {
                    setSoundWithPermission( REQUEST_SET_NOTIFICATION_RINGTONE, itemId );
                    return true;
                }
                requestWriteSettingsPermission( REQUEST_SET_NOTIFICATION_RINGTONE, itemId );
                return true;
            }
            break;

        case MENU_ALARM_SOUND:
            if ( alarmEnabled )
            {
                if ( canWriteSettings() )
                {
                    setSoundWithPermission( REQUEST_SET_ALARM_RINGTONE, itemId );
                    return true;
                }
                requestWriteSettingsPermission( REQUEST_SET_ALARM_RINGTONE, itemId );
                return true;
            }
            break;

        // The share text falls back to listening_to with the app name when the track has nothing
        // to share, and missing data shows an error toast instead of opening a chooser.
        case MENU_SHARE:
            if ( shareEnabled )
            {
                Intent shareIntent = null;
                if ( playlist != null )
                {
                    AudioItem track = playlist.getItem( itemId );
                    if ( track != null )
                    {
                        String shareText = getSharedText( track );
                        if ( shareText.length() == 0 )
                        {
                            shareText = getString( R.string.listening_to,
                                AppInfo.getAppName( this, appNameId ) );
                        }
                        shareIntent = new Intent( Intent.ACTION_SEND );
                        shareIntent.setType( "text/plain" );
                        shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
                }

                if ( shareIntent != null )
                {
                    startActivity( shareIntent );
                    return true;
                }
            }
            break;

        case MENU_DOWNLOAD_AND_PLAY:
            if ( playlist != null )
            {
                AudioItem track = playlist.getItem( itemId );
                // Downloading is offered only for cacheable, non-live tracks; anything else falls
                // through to the final return.
                if ( track != null && track.isCacheable() && !track.type.isLiveStream() )
                {
                    // Two request codes from IdGenerator keep the two PendingIntents
                    // apart; PendingIntents with the same request code and a matching intent are
                    // otherwise shared.
                    int requestCode = IdGenerator.next();
                    // The play intent carries everything needed to rebuild this playlist later:
                    // the track index, the playlist id, the manager prefix, the title when
                    // present, and a pending load intent for the saved playlist file.
                    Playlist currentPlaylist = playlist;
                    String title = track.title;

                    Intent playIntent = new Intent(
                        "com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.PLAY",
                        null, this, AudioService.class );
                    playIntent.putExtra(
                        "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", itemId );
                    playIntent.putExtra(
                        "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0 );
                    if ( currentPlaylist != null )
                    {
                        playIntent.putExtra(
                            "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_ID",
                            currentPlaylist.id );
                    }
                    playIntent.putExtra(
                        "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio380128_PlaylistManager.getPrefix() );
                    if ( title != null && !title.isEmpty() )
                    {
                        playIntent.putExtra(
                            "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TITLE", title );
                    }

                    Intent loadIntent = Audio380128_PlaylistManager.createLoadIntent(
                        this, PLAYLIST_FILE_NAME );
                    playIntent.putExtra(
                        "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService( this, IdGenerator.next(),
                            loadIntent, 0 ) );

                    PendingIntent autoplayIntent = PendingIntent.getService(
                        this, requestCode, playIntent, 0 );
                    // With the cache service bound, the download is queued through its API
                    // together with the autoplay intent; otherwise the same request goes to the
                    // service as a DOWNLOAD intent with the autoplay extras. A null PendingIntent
                    // ends in the error toast.
                    if ( autoplayIntent != null )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.enqueueDownload( track.uri, false, true,
                                autoplayIntent );
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                "com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra(
                                "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", track.uri );
                            downloadIntent.putExtra(
                                "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", true );
                            downloadIntent.putExtra(
                                "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY_INTENT",
                                autoplayIntent );
                            startService( downloadIntent );
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG ).show();
                    return true;
                }
            }
            break;

        case MENU_DOWNLOAD:
            if ( playlist != null )
            {
                AudioItem track = playlist.getItem( itemId );
                if ( track != null && track.isCacheable() && !track.type.isLiveStream() )
                {
                    if ( audioCacheService != null )
                    {
                        audioCacheService.download( track.uri );
                        return true;
                    }
                    Intent downloadIntent = new Intent(
                        "com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class );
                    downloadIntent.putExtra(
                        "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", track.uri );
                    downloadIntent.putExtra(
                        "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", false );
                    startService( downloadIntent );
                    return true;
                }
            }
            break;

        case MENU_CANCEL_DOWNLOAD:
            if ( playlist != null && audioCacheService != null )
            {
                AudioItem track = playlist.getItem( itemId );
                if ( track != null )
                {
                    audioCacheService.cancelDownload( track.uri );
                    return true;
                }
            }
            break;

        // PLAY_NEXT is handled exactly like PLAY_NOW here: both start the chosen track at once.
        case MENU_PLAY_NOW:
        case MENU_PLAY_NEXT:
            playTrackAt( itemId );
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause and stop act only when the service plays this list and the chosen row is its
        // current track.
        case MENU_PAUSE:
            if ( audioService != null && playlist != null
                && playlist.isSameAs( audioService.getPlaylist() )
                && playlist.isCurrentIndex( itemId ) )
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay( false );
                startService( new Intent( audioService.getPauseAction(), null,
                    this, audioService.getClass() ) );
                return true;
            }
            break;

        case MENU_STOP:
            if ( audioService != null && playlist != null
                && playlist.isSameAs( audioService.getPlaylist() )
                && playlist.isCurrentIndex( itemId ) )
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay( false );
                startService( new Intent( audioService.getStopAction(), null,
                    this, audioService.getClass() ) );
                return true;
            }
            break;

        // For the track the service is playing, the player seeks to 0 and the cached progress is
        // cleared; for any other track only the cached progress is cleared, which needs the cache
        // service. The rows are rebound in both cases.
        case MENU_RESET_POSITION:
            if ( audioService != null && playlist != null )
            {
                boolean reset = false;
                if ( playlist.isSameAs( audioService.getPlaylist() )
                    && playlist.isCurrentIndex( itemId ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    audioService.seekTo( 0 );
                    if ( audioCacheService != null )
                    {
                        audioCacheService.setItemProgress( playlist.getUri( itemId ), 0 );
                    }
                    reset = true;
                }
                else if ( audioCacheService != null )
                {
                    audioCacheService.setItemProgress( playlist.getUri( itemId ), 0 );
                    reset = true;
                }

                if ( reset )
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        case MENU_DELETE_FROM_CACHE:
            if ( playlist != null )
            {
                AudioItem track = playlist.getItem( itemId );
                if ( track != null )
                {
                    if ( audioCacheService != null )
                    {
                        audioCacheService.deleteCachedFile( track.uri );
                        return true;
                    }
                    Intent deleteIntent = new Intent(
                        "com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class );
                    deleteIntent.putExtra(
                        "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", track.uri );
                    startService( deleteIntent );
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected( item );
        }

        // Every recognised group that breaks out of the switch still reports the item as handled,
        // even if no action ran.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio380128_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from a resource array.
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static checker.
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Local broadcasts stay inside this app's process; the same manager registers and
        // unregisters all three receivers.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio380128_activity_title);

        // The stub is replaced by the music_controls layout. setInflatedId(NO_ID) leaves the inflated
        // root with the id from that layout, so findViewById(R.id.music_controls) later finds it
        // only if the layout's root carries that id.
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            if ( inflated == null )
            {
                // A stub that inflated nothing is hidden so it takes no space.
                stub.setVisibility( View.GONE );
            }
        }

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById( R.id.play );
        }

        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }

        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton imageButton = (ImageButton)findViewById( R.id.prev );
        if ( imageButton != null )
        {
            imageButton.setOnClickListener( this );
        }

        imageButton = (ImageButton)findViewById( R.id.next );
        if ( imageButton != null )
        {
            imageButton.setOnClickListener( this );
        }

        imageButton =
            (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( imageButton != null )
        {
            imageButton.setOnClickListener( this );
        }

        imageButton =
            (ImageButton)findViewById( R.id.indicator_repeat );
        if ( imageButton != null )
        {
            imageButton.setOnClickListener( this );
        }

        // The list view must exist in the layout; setHasFixedSize tells RecyclerView that content
        // changes do not resize the view itself.
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( appNameId == -1 )
        {
            appNameId = AppInfo.getAppId( this );
        }

        // Local copies of the restored dialog state; they pick the playlist's maximum age below,
        // and the local showingTrackInfo shadows the field of the same name.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( KEY_SHOWING_TRACK_INFO );
            this.showingTrackInfo = showingTrackInfo;
            lastFetchedHtml = savedInstanceState.getString( KEY_LAST_BAD7_HTML );

            // A stored AudioItem means a track-info lookup was in progress when the state was
            // saved.
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable( KEY_GETTING_TRACK_INFO );
            gettingTrackInfo = (this.pendingItem != null);

            this.trackInfoTitle = savedInstanceState.getString( KEY_TRACK_INFO_TITLE );
            this.trackInfoAlbum = savedInstanceState.getString( KEY_TRACK_INFO_ALBUM );
            this.trackInfoArtist = savedInstanceState.getString( KEY_TRACK_INFO_ARTIST );
            this.trackInfoYear = savedInstanceState.getString( KEY_TRACK_INFO_YEAR );
            this.trackInfoShoutcast = savedInstanceState.getString( KEY_TRACK_INFO_SHOUTCAST );
            this.trackInfoDescription = savedInstanceState.getString( KEY_TRACK_INFO_DESCRIPTION );
            this.trackInfoScrollY = savedInstanceState.getInt( KEY_TRACK_INFO_SCROLLY, 0 );

            // The saved title is shown again through setTrackTitle, which also keeps statusText in
            // step.
            statusText = savedInstanceState.getString( KEY_STATUS_TEXT );
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                KEY_START_PROGRESS_WHEN_READY );
            needRefreshAction = savedInstanceState.getBoolean(
                KEY_NEED_REFRESH_ITEM );
            playlistExpandable = savedInstanceState.getBoolean(
                KEY_PLAYLIST_IS_EXPANDABLE );
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;

        if ( intent != null )
        {
            autoPlayTrackIndex = intent.getIntExtra( "AutoPlayTrack", -1 );

            // Auto-play must not happen on rotation, nor when coming
            // from the notification bar.
            startedFromNotification = intent.getBooleanExtra( "fromNotification",
                                                              false );
        }

        // Auto-play is allowed only on a fresh launch that did not come from the notification; a
        // rotation brings a saved state and drops the requested index. For example, rotating after
        // a launch with AutoPlayTrack 2 does not start track 2 again.
        autoPlayPending = ((savedInstanceState == null) &&
                           (startedFromNotification == false));
        if ( autoPlayPending == false )
        {
            autoPlayTrackIndex = -1;
        }

        // Load the playlist
        if( !Audio380128_PlaylistManager.isLoading( this ) )
        {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio380128_track_types,
                R.array.Audio380128_track_files );

            if ( playlistExpandable != false )
            {
                needRefreshAction = true;

                // 24*60*60*1000 is 86,400,000 ms, one day, the same age onRestart uses; while the
                // track-info dialog or lookup survives the restart, the age passed is 0 instead.
                long maxAge = ((showingTrackInfo == false) &&
                    (gettingTrackInfo == false)) ? 24*60*60*1000 : 0;
                startPlaylistLoad( maxAge );
            }
            else
            {
                // Build the playlist straight from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

                // Must match the folder used in expandPlaylist.
                expander.folder =
                    "Audio380128/playlist_845055_417767_380128";

                // Track files, titles, descriptions and types come from four parallel resource
                // arrays.
                expander = expander.addTracks(
                    this, R.array.Audio380128_track_files,
                    R.array.Audio380128_track_titles,
                    R.array.Audio380128_track_descriptions,
                    R.array.Audio380128_track_types );

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id for both this build and expandPlaylist.
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh create the expandable flag is computed from resources; after recreation
            // the value restored from the bundle is kept.
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio380128_track_types,
                    R.array.Audio380128_track_files );
                needRefreshAction = playlistExpandable;
            }

            if ( Audio380128_PlaylistManager.isExpanding(this) != false )
            {
                startRefreshSpinner();
            }
        }

        // The volume keys change media volume on this screen.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // START AD LOAD.
        LinearLayout adView = (LinearLayout)
            findViewById( R.id.contentAdLayout );
        // Loads the ad into the content ad container; onDelayedAdLoad runs the same load again.
        AdHelper.loadAd( this, adView );
        // END AD LOAD.

        Display display = ((WindowManager)
            getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null ) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the colors from the toolbar theme.
        applyToolbarTheme( -1 );
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The track-info view
     * is inflated here and kept in trackInfoView so onPrepareDialog can fill it; OK and cancel
     * both clear showingTrackInfo so the dialog is not recorded as open any more.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch ( id )
        {
        case DIALOG_TRACK_INFO:
        {
            LayoutInflater factory = LayoutInflater.from( this );
            trackInfoView = factory.inflate(
                R.layout.audio_track_info, null);

            return new AlertDialog.Builder( this ).setTitle( R.string.track_info ).setView( trackInfoView ).setPositiveButton( android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        showingTrackInfo = false;
                    }
                }
            ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialogInterface ) {
                        showingTrackInfo = false;
                    }
                }
            ).create();
        }

        // Cancelling the progress dialog cancels the running lookup and clears the pending track;
        // removeDialog then discards it, so the next request builds a fresh one.
        case DIALOG_PROGRESS:
        {
            ProgressDialog dlg = new ProgressDialog( this );
            dlg.setMessage( getString(R.string.getting_track_info) );
            dlg.setIndeterminate( true );
            dlg.setOnCancelListener(
                new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel( DialogInterface dialog )
                {
                    if ( pendingTask != null ) {
                        pendingTask.cancel( true );
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog( DIALOG_PROGRESS );
                    }
                }
            });

            return dlg;
        }

        default:
        {
            return super.onCreateDialog( id );
        }
        }
    }

    /**
     * Runs on every showDialog. For track info it fills each section from the trackInfo fields and
     * hides any section with no value; for progress it starts the lookup that fits pendingItem, or
     * removes the dialog when nothing is pending, such as a restored dialog whose lookup already
     * ended.
     */
    @Override
    protected void onPrepareDialog( int id, final Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        if ( id == DIALOG_TRACK_INFO )
        {
            if ( showingTrackInfo == false || trackInfoView == null )
            {
                return;
            }

            TextView tv = (TextView)trackInfoView.findViewById(
                R.id.title_text );
            if ( tv != null )
            {
                String value;

                // An empty or missing title shows a placeholder string instead of a blank line.
                if ( trackInfoTitle == null ||
                    trackInfoTitle.length() == 0 )
                {
                    value = getString(
                        R.string.track_has_no_title );
                }
                else
                {
                    value = trackInfoTitle;
                }

                tv.setText( value );
            }

            View headerView = trackInfoView.findViewById(
                R.id.artist_heading );
            View middleView = trackInfoView.findViewById(
                R.id.artist_line );
            View bodyView = trackInfoView.findViewById(
                R.id.artist_text );

            // Each optional section is a heading, a divider line and a text view shown or hidden
            // together; artist, album, year, shoutcast status and description follow the same
            // pattern.
            if ( trackInfoArtist == null ||
                trackInfoArtist.length() == 0
              )
            {
                if ( headerView != null )
                {
                    headerView.setVisibility(View.GONE);
                }

                if ( middleView != null )
                {
                    middleView.setVisibility(View.GONE);
                }

                if ( bodyView != null )
                {
                    bodyView.setVisibility(View.GONE);
                }
            }
            else
            {
                if ( headerView != null )
                {
                    headerView.setVisibility(View.VISIBLE);
                }

                if ( middleView != null )
                {
                    middleView.setVisibility(View.VISIBLE);
                }

                if ( bodyView != null )
                {
                    TextView tvArtist = (TextView)bodyView;
                    tvArtist.setText( trackInfoArtist );
                    tvArtist.setVisibility( View.VISIBLE );
                }
            }

            headerView = trackInfoView.findViewById(
                R.id.album_heading );
            middleView = trackInfoView.findViewById(
                R.id.album_line );
            bodyView = trackInfoView.findViewById(
                R.id.album_text );

            if ( trackInfoAlbum == null ||
                trackInfoAlbum.length() == 0
                       )
            {
                if ( headerView != null )
                {
                    headerView.setVisibility(View.GONE);
                }

                if ( middleView != null )
                {
                    middleView.setVisibility(View.GONE);
                }

                if ( bodyView != null )
                {
                    bodyView.setVisibility(View.GONE);
                }
            }
            else
            {
                if ( headerView != null )
                {
                    headerView.setVisibility(View.VISIBLE);
                }

                if ( middleView != null )
                {
                    middleView.setVisibility(View.VISIBLE);
                }

                if ( bodyView != null )
                {
                    TextView tvAlbum = (TextView)bodyView;
                    tvAlbum.setText(trackInfoAlbum);
                    tvAlbum.setVisibility( View.VISIBLE );
                }
            }

            headerView = trackInfoView.findViewById(
                R.id.year_heading );
            middleView = trackInfoView.findViewById(
                R.id.year_line );
            bodyView = trackInfoView.findViewById(
                R.id.year_text );

            if ( trackInfoYear == null ||
                trackInfoYear.length() == 0
                       )
            {
                if ( headerView != null )
                {
                    headerView.setVisibility(View.GONE);
                }

                if ( middleView != null )
                {
                    middleView.setVisibility(View.GONE);
                }

                if ( bodyView != null )
                {
                    bodyView.setVisibility(View.GONE);
                }
            }
            else
            {
                if ( headerView != null )
                {
                    headerView.setVisibility(View.VISIBLE);
                }

                if ( middleView != null )
                {
                    middleView.setVisibility(View.VISIBLE);
                }

                if ( bodyView != null )
                {
                    TextView tvYear = (TextView)bodyView;
                    tvYear.setText(trackInfoYear);
                    tvYear.setVisibility( View.VISIBLE );
                }
            }

            headerView = trackInfoView.findViewById(
                R.id.shoutcast_heading );
            middleView = trackInfoView.findViewById(
                R.id.shoutcast_line );
            bodyView = trackInfoView.findViewById(
                R.id.shoutcast_text );

            if ( trackInfoShoutcast == null ||
                trackInfoShoutcast.length() == 0
                       )
            {
                if ( headerView != null )
                {
                    headerView.setVisibility(View.GONE);
                }

                if ( middleView != null )
                {
                    middleView.setVisibility(View.GONE);
                }

                if ( bodyView != null )
                {
                    bodyView.setVisibility(View.GONE);
                }
            }
            else
            {
                if ( headerView != null )
                {
                    headerView.setVisibility(View.VISIBLE);
                }

                if ( middleView != null )
                {
                    middleView.setVisibility(View.VISIBLE);
                }

                if ( bodyView != null )
                {
                    TextView tvShoutcast = (TextView)bodyView;
                    tvShoutcast.setText(trackInfoShoutcast);
                    tvShoutcast.setVisibility( View.VISIBLE );
                }
            }

            headerView = trackInfoView.findViewById(
                R.id.description_heading );
            middleView = trackInfoView.findViewById(
                R.id.description_line );
            bodyView = trackInfoView.findViewById(
                R.id.description_text );

            if ( trackInfoDescription == null ||
                trackInfoDescription.length() == 0
                       )
            {
                if ( headerView != null )
                {
                    headerView.setVisibility(View.GONE);
                }

                if ( middleView != null )
                {
                    middleView.setVisibility(View.GONE);
                }

                if ( bodyView != null )
                {
                    bodyView.setVisibility(View.GONE);
                }
            }
            else
            {
                if ( headerView != null )
                {
                    headerView.setVisibility(View.VISIBLE);
                }

                if ( middleView != null )
                {
                    middleView.setVisibility(View.VISIBLE);
                }

                if ( bodyView != null )
                {
                    TextView tvDescription = (TextView)bodyView;
                    tvDescription.setText(
                      trackInfoDescription);
                    tvDescription.setVisibility( View.VISIBLE );

                    // Restore the saved scroll position of the description.
                    final ScrollView scroll = (ScrollView)
                        trackInfoView.findViewById(
                            R.id.scrollview );
                    if ( scroll != null )
                    {
                        // Posting lets the scroll happen after the dialog has laid out its
                        // content, so the restored offset is not lost.
                        scroll.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            }
                        );
                    }
                }
            }
        }
        else if ( id == DIALOG_PROGRESS )
        {
            // A final copy of pendingItem for the callbacks. Live streams go to TrackInfoLoader
            // unless their URL already failed; assets are read through a file descriptor; any
            // other track is read as a stream.
            final AudioItem pendingItem = this.pendingItem;
            if ( pendingItem != null )
            {
                if ( pendingItem.type.isLiveStream() != false )
                {
                    // A live stream whose URL already failed gets no new fetch; the dialog opens
                    // with an empty result, showing just the title and description.
                    if ( isNewHtml( pendingItem.uri ) )
                    {
                        this.pendingItem = pendingItem;
                        TrackInfoLoader.ResultListener delegate =
                            new TrackInfoLoader.ResultListener()
                        {
                            @Override
                            public void onTrackInfoLoaded( LoadResult info )
                            {
                                showTrackInfoDialog( pendingItem, info );
                            }

                            @Override
                            public void onError( String url, int code )
                            {
                                // Kept as the last bad html, so isNewHtml skips this url next
                                // time; a connection error (-2) may pass on a retry.
                                if ( code == TrackInfoLoader.ERROR_NOT_STATUS_PAGE ||
                                    code == TrackInfoLoader.ERROR_HTTP_STATUS )
                                {
                                    lastFetchedHtml = url;
                                }
                            }
                        };

                        TrackInfoLoader trackInfoLoader =
                            new TrackInfoLoader( delegate );
                        pendingTask = trackInfoLoader;
                        trackInfoLoader.execute( new String[]{ pendingItem.uri } );
                        return;
                    }

                    showTrackInfoDialog( pendingItem, LoadResult.empty() );
                    return;
                }

                this.pendingItem = pendingItem;
                TrackInfoCallback delegate =
                    new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo( final TrackInfo info )
                    {
                        // Null when the file could not be read: then no tags are shown.
                        final String title = ( info != null ) ? info.title : null;
                        final String album = ( info != null ) ? info.album : null;
                        final String artist = ( info != null ) ? info.artist : null;
                        final String year = ( info != null ) ? info.year : null;
                        // The pending state is cleared on the callback's thread, and the dialog
                        // work is posted to the main thread through uiHandler.
                        pendingTask = null;
                        Audio380128.this.pendingItem = null;

                        if ( uiHandler != null ) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog( DIALOG_PROGRESS );

                                    // The tag title wins when present; otherwise the playlist's
                                    // title is used. The shoutcast section is emptied, so it is
                                    // hidden for non-stream tracks.
                                    trackInfoTitle = (title != null && title.length() > 0)
                                        ? title : pendingItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pendingItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog( DIALOG_TRACK_INFO );
                                }
                            });
                        }
                    }
                };

                // Asset paths are joined from the playlist folder and the item uri: folder "music"
                // with uri "a.mp3" gives "music/a.mp3"; an empty or null folder leaves just the
                // uri.
                if ( pendingItem.isAsset() ) {
                    AssetTrackInfoTask task =
                        new AssetTrackInfoTask( delegate );
                    pendingTask = task;

                    try {
                        String uri = pendingItem.uri;
                        String folder = ( playlist != null ) ? playlist.folder : null;
                        String filePath;

                        if ( folder != null && "".equals(folder) == false ) {
                            filePath = folder + "/" + uri;
                        } else {
                            filePath = uri;
                        }

                        task.execute( new AssetFileDescriptor[]{
                            getAssets().openFd( filePath ) } );
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(
                                    new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog( DIALOG_PROGRESS );
                                            showTrackInfoDialog( pendingItem, null );
                                        }
                                    }
                                    );
                        }
                    }
                    return;
                }

                StreamTrackInfoTask task =
                    new StreamTrackInfoTask( delegate );
                pendingTask = task;
                task.execute( new String[]{ pendingItem.uri } );
                return;
            }

            if ( uiHandler != null ) {
                uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog( DIALOG_PROGRESS );
                        }
                    }
                );
            }
        }
    }

    /**
     * Track whose info is being fetched; saved in the bundle so that when the progress dialog is
     * shown again after recreation, onPrepareDialog starts a new lookup for it.
     */
    AudioItem pendingItem;

    private View trackInfoView;

    /**
     * Builds the action bar from the options menu, keeping the share action permanently visible
     * when enabled and the refresh action only for expandable playlists, where it also starts a
     * spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareMenuEnabled != false )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction != false )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if ( startProgressWhenReady != false )
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // START AD LOAD.
        LinearLayout adView = (LinearLayout)
            findViewById( R.id.contentAdLayout );
        AdHelper.loadAd( this, adView );
        // END AD LOAD.
    }

    /**
     * Cancels any track-info lookup and drops the service reference; unbinding already happened in
     * onStop. The superclass is called last.
     */
    @Override
    protected void onDestroy()
    {
        if ( pendingTask != null )
        {
            pendingTask.cancel( true );
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        // NOTE: Invoke superclass as last action.
        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them after the mode has
     * changed; repeat items count as handled only with a playlist. The result is true when this
     * method handled the item or the superclass did.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch ( item.getItemId() ) {
        case R.id.shuffle_mode_off:
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.refresh:
        {
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded list arrives.
            savePlaybackState();
            expandPlaylist();

            getEventName();

            getActivityTitleForAnalytics();

            handled = true;
            break;
        }

        case R.id.goto_current_track:
        {
            Toast.makeText( this, R.string.no_current_track,
                Toast.LENGTH_LONG ).show();
            handled = true;
            break;
        }

        // With a playing service, the text is listening_to around the now-playing title, followed
        // by the track uri when shareable: title "Song" and uri "u" give the formatted "Song" text
        // then " u". Without one, getSharedText builds it from the local current item; an empty
        // result falls back to the app name.
        case R.id.share:
        {
            String shareText = "";

            if ( audioService != null && audioService.hasTrack() != false )
            {
                final String trackTitle = audioService.getNowPlayingText();
                if ( trackTitle != null && trackTitle.length() > 0 &&
                     trackTitle.equals(getString(R.string.no_track)) == false ) {
                    shareText = getString( R.string.listening_to, trackTitle );
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if ( currentItem != null && currentItem.isShareable() != false )
                {
                    if ( shareText.length() > 0 )
                    {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            }
            else
            {
                if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getSharedText( currentItem );
                }
            }

            if ( shareText.length() == 0 )
            {
                shareText = getString( R.string.listening_to,
                    AppInfo.getAppName(this, appNameId) );
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity( intent );
            handled = true;
            break;
        }

        case R.id.stop:
            if ( audioService != null ) {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService( stopIntent );
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        boolean itemHandled;
        if ( handled == false ) {
            itemHandled = super.onOptionsItemSelected(item);
            if ( itemHandled == false ) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Stops the blink only when the label has been looked up, and leaves it visible so playback
     * never stays with a hidden time.
     */
    private void stopBlinking()
    {
        if ( (blinkTimer != null) && (currentTimeView != null) )
        {
            blinkTimer.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // List and playback positions are saved each time the screen loses the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Publishes an empty playlist template (folder, source, modes and id, no tracks) in the
     * manager's static slot and asks the manager to fill it from the four resource arrays and save
     * it afterwards. The result arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio380128_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        // Must match the folder used in onCreate for the list built straight from resources.
        expander.folder =
            "Audio380128/playlist_845055_417767_380128";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio380128_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio380128_track_files );

        intent.putExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio380128_track_titles );

        intent.putExtra(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio380128_track_descriptions );

        intent.putExtra(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio380128_track_types );

        intent.putExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE_NAME );

        // Save immediately when expanded
        intent.putExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true );

        startService( intent );

        startRefreshSpinner();
    }

    /**
     * Marks the submenu entries that match the current shuffle and repeat modes, so the menu
     * reflects changes made through the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleItem != null )
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if ( subMenu != null )
            {
                MenuItem checkedItem = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( checkedItem != null )
                {
                    checkedItem.setChecked( true );
                }
            }
        }

        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null )
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch ( repeatMode )
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem( checkedId );
                if ( checkedItem != null )
                {
                    checkedItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status re-runs the expansion,
     * a SAVED status reloads the file with a one-day (86,400,000 ms) maximum age, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio380128_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }

            if ( status == PlaylistStatus.SAVED )
            {
                startPlaylistLoad( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Flags that the activity is being recreated with a retained instance; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state and the spinner, refresh and expandable flags for onCreate
     * to restore. The description's scroll offset is read from the live view and also kept in
     * trackInfoScrollY.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        if ( pendingItem != null )
        {
            outState.putParcelable( KEY_GETTING_TRACK_INFO, pendingItem );
        }

        outState.putString( KEY_LAST_BAD7_HTML, lastFetchedHtml );

        outState.putBoolean( KEY_SHOWING_TRACK_INFO, showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null )
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if ( v != null ) {
                int scrollY = v.getScrollY();
                trackInfoScrollY = scrollY;

                outState.putInt( KEY_TRACK_INFO_SCROLLY, scrollY );
            }
        }

        outState.putString( KEY_TRACK_INFO_TITLE, trackInfoTitle );
        outState.putString( KEY_TRACK_INFO_ALBUM, trackInfoAlbum );
        outState.putString( KEY_TRACK_INFO_ARTIST, trackInfoArtist );
        outState.putString( KEY_TRACK_INFO_YEAR, trackInfoYear );
        outState.putString( KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        outState.putString( KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription );

        outState.putBoolean( KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady );

        outState.putBoolean( KEY_NEED_REFRESH_ITEM, needRefreshAction );

        outState.putBoolean( KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable );

        outState.putString( KEY_STATUS_TEXT, statusText );
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start; the START action with player type 0 brings up the service,
        // and onServiceConnected continues the setup.
        if ( serviceBound == false && bindRequested == false )
        {
            bindRequested = true;
            Intent startIntent = new Intent(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.START", null, this,
                AudioService.class );
            startIntent.putExtra(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
            bindService( startIntent, playbackConnection,
                BIND_AUTO_CREATE );
        }

        // Receivers are created and registered only if absent, so a repeated onStart without
        // onStop does not register twice.
        if ( audioServiceReceiver == null )
        {
            IntentFilter soundFilter = new IntentFilter(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED" );
            soundFilter.addAction( "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            soundFilter.addAction( "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED" );
            soundFilter.addAction( "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED" );
            soundFilter.addAction( "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR" );
            soundFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                broadcastManager.registerReceiver( audioServiceReceiver,
                    soundFilter );
            }
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter setRingtoneFilter = new IntentFilter(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET" );
            setRingtoneFilter.addAction( "com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR" );
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
            {
                broadcastManager.registerReceiver( setRingtoneReceiver, setRingtoneFilter );
            }
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter playlistManagerFilter = new IntentFilter(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistManagerFilter.addAction(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistManagerFilter.addAction(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistManagerFilter.addAction(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistManagerFilter.addAction(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.broadcast.ERROR" );
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
            {
                broadcastManager.registerReceiver( playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Draws the idle control bar until the connection arrives and calls refreshPlaybackUi
        // again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds the playback service if bound or requested, unregisters the receivers and forgets
     * cached views. audioService keeps its reference after unbinding; onDestroy clears it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable != false )
        {
            boolean saving = Audio380128_PlaylistManager.isSaving(this);
            if ( saving == false )
            {
                savePlaylist();
            }
        }

        if( cacheSyncTask!=null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if ( serviceBound || bindRequested )
        {
            unbindService( playbackConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        titleView = null;

        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Asks the playlist manager to load the saved playlist file; maxAgeMillis travels as
     * MAX_AGE_MILLISECS, and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad( long maxAgeMillis )
    {
        Intent intent = new Intent(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380128.PlaylistManager.action.LOAD", null,
            this, Audio380128_PlaylistManager.class );

        intent.putExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE_NAME );
        intent.putExtra( "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis );

        startService(intent);
    }

    /**
     * A swatch color of -1 means none is available, so the control background is left alone; the
     * title color still goes to applyToolbarTheme, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady( int swatchColor, int swatchTitleColor )
    {
        if ( swatchColor != -1 ) {

            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)
                findViewById(R.id.music_controls);
            if ( musicControls != null ) {
                musicControls.setBackgroundColor( toolbarColor );
            }
        }

        applyToolbarTheme( swatchTitleColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
        // do NOT stop playback when Home button is pressed
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Null or empty messages are ignored; one Toast object is reused, so rapid mode changes
     * replace the text instead of queueing toasts.
     */
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * With -1, the active color comes from the resolved toolbar theme, and stays as it was if no
     * theme resolves; any other value is used as is. The inactive color starts equal to the active
     * one and is dimmed through the theme when available. Shuffle and repeat start inactive;
     * updateShuffleIcon and updateRepeatIcon later tint them by mode.
     */
    private void applyToolbarTheme( int newActiveColor ) {
        if ( newActiveColor == -1 ) {
            int themeId = ThemeUtils.resolveToolbarTheme( this, R.attr.toolbar_theme );
            if ( themeId != 0 ) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(
                    ThemeUtils.getThemedContext( this, themeId ) );
            }
        } else {
            this.activeColor = newActiveColor;
        }

        // Set inactive color to be same as active, then override
        // by adjusting if we have a custom toolbar theme.
        this.inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveToolbarTheme( this, R.attr.toolbar_theme );
        if ( themeId != 0 ) {
            this.inactiveColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext( this, themeId ), activeColor );
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if ( view != null ) {
            view.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if ( view != null ) {
            view.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if ( titleView != null ) {
            titleView.setTextColor( this.activeColor );
        }

        TextView currentTimeView = (TextView)
            findViewById(R.id.time_current);
        if ( currentTimeView != null ) {
            currentTimeView.setTextColor( this.activeColor );
        }

        ImageView imageView = (ImageView)
            findViewById(R.id.prev);
        if ( imageView != null ) {
            imageView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)
            findViewById(R.id.next);
        if ( imageView != null ) {
            imageView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)
            findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
        {
            imageView.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)
            findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            imageView.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        TextView totalTimeView = (TextView)
            findViewById(R.id.time_total);
        if ( totalTimeView != null ) {
            totalTimeView.setTextColor( this.activeColor );
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the inactive color; SHUFFLE only switches the tint
     * to active and keeps the current drawable.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode newIndicatorState )
    {
        ImageButton indicator =
            (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( indicator != null )
        {
            switch ( newIndicatorState )
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                break;

            case SHUFFLE:
                indicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                break;

            default:
                indicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN );
                break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist and shuffles each when
     * switching on; then updates the icon, stores the mode name and shows the toast when one is
     * given. Passing null as the message changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;

            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;

            boolean alreadyShuffled;
            // When containsSameTracks reports true for our playlist, the service's list is not
            // shuffled a second time.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist != null ) {
                alreadyShuffled = servicePlaylist.containsSameTracks(
                    playlist );
            } else {
                alreadyShuffled = false;
            }

            if ( alreadyShuffled == false && shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon( shuffleMode );

        final SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString(
                    PREF_KEY_SHUFFLE_MODE, shuffleMode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIcon( Playlist.RepeatMode newIndicatorState )
    {
        ImageView indicator =
            (ImageView)findViewById( R.id.indicator_repeat );
        if ( indicator != null )
        {
            switch ( newIndicatorState )
            {
                case OFF:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                        ThemeUtils.getThemeColor( this, R.attr.colorPrimary));
                    // This setColorFilter call replaces the one before it, so ALL_TRACKS ends up
                    // tinted with activeColor.
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, stores the mode
     * name under the repeat key and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon( repeatMode );

        final SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ( toastString != null && toastString.length() > 0 )
        {
            showToast( toastString );
        }
    }

    /**
     * Parks the action and row, then asks for confirmation. Yes opens the system write-settings
     * screen for this package, whose return is handled in onActivityResult under
     * REQUEST_SETTINGS_PERMISSION; no or cancel clears the pending values.
     */
    private void requestWriteSettingsPermission( final int type, final int listItemId )
    {
        pendingRequestCode = type;
        pendingTrackIndex = listItemId;

        showConfirmDialog(
            getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which) {
                    switch( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.
                                    ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.Calvitro.DJMAAFKANLAHOFFLINE"));
                            startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Ends a live-stream lookup and shows its result. The title gets the stream's song title below
     * a blank line; a real result adds an online or offline line, listener counts and bitrate to
     * the shoutcast section. Artist, album and year are emptied so those sections are hidden.
     */
    private void showTrackInfoDialog( final AudioItem item, final LoadResult info )
    {
        pendingTask = null;
        pendingItem = null;

        if ( uiHandler != null ) {
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Hide the spinning progress dialog
                    removeDialog( DIALOG_PROGRESS );

                    String metadataStatus;
                    // The empty result is recognised by reference to LoadResult.empty(); a null or
                    // empty result leaves the shoutcast text empty and its section hidden.
                    if ( info != null && info != LoadResult.empty() ) {
                        String nl = System.getProperty("line.separator");

                        if( info.getSongTitle().length() > 0 )
                        {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        metadataStatus = getString( info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline ) +
                                         nl +
                                         getString( R.string.metadata_current_listeners,
                                              info.currentListeners,
                                              info.uniqueListeners ) +
                                         nl +
                                         getString( R.string.metadata_peak_listeners,
                                              info.peakListeners ) +
                                         nl +
                                         getString( R.string.metadata_max_listeners,
                                              info.maxListeners ) +
                                          nl +
                                          getString( R.string.metadata_bitrate,
                                              info.bitrate );
                    } else {
                        trackInfoTitle = item.title;
                        metadataStatus = "";
                    }

                    trackInfoShoutcast = metadataStatus;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which value,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog( final String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.yes, listener ).setNegativeButton( android.R.string.no, listener )
            .setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * With storage permission granted, the request code is mapped to a sound type (1 to 1, 2 to 2,
     * 3 to 4), the sound is set and the pending values are cleared. Otherwise permission is
     * requested, after a rationale dialog when the system asks for one; the request code equals
     * the sound action, so onRequestPermissionsResult can finish it.
     */
    private void setSoundWithPermission(final int type, final int listItemId )
    {
        pendingRequestCode = type;
        pendingTrackIndex = listItemId;

        int permission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if ( permission == PackageManager.PERMISSION_GRANTED )
        {
            switch ( type )
            {
                case REQUEST_SET_PHONE_RINGTONE:
                    startSetRingtone( listItemId, RINGTONE_TYPE_RINGTONE );
                    break;
                case REQUEST_SET_NOTIFICATION_RINGTONE:
                    startSetRingtone( listItemId, RINGTONE_TYPE_NOTIFICATION );
                    break;
                case REQUEST_SET_ALARM_RINGTONE:
                    startSetRingtone( listItemId, RINGTONE_TYPE_ALARM );
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                showConfirmDialog(
                    getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            switch( which )
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio380128.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type );
            }
        }
    }

    /**
     * The item index comes from pendingTrackIndex, not from the result. Both pending values are
     * cleared for every request code, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions,
        int[] grantResults )
    {
        switch ( requestCode )
        {
            case REQUEST_SET_PHONE_RINGTONE:
                // An empty grant array, which a cancelled request produces, counts as a denial.
                if( (grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_RINGTONE:
                if( (grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_RINGTONE:
                if( (grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A null URL is never new; any other URL is new unless it equals the last failed one.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastFetchedHtml));
    }
}
