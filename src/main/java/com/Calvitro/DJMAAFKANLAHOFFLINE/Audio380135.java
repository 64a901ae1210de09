/*
 * Runs an audio player screen for one playlist that is bundled with the app. The screen shows the
 * tracks in a RecyclerView and drives playback through a bound AudioService. onCreate either
 * builds the playlist at once from resource arrays or asks Audio380135_PlaylistManager to load or
 * expand it, and the result arrives as a local broadcast. onStart binds the service and registers
 * receivers for the service, the manager and the ringtone service, and onStop releases all of them
 * in the same paired order. The playlist field, audioService and cacheService are shared by the
 * receivers, the service connections, the context menu, the track info dialogs and the ringtone
 * permission flow, and the rest of the screen reads playback state from them. Shuffle and repeat
 * modes persist in shared preferences and are pushed onto both the local list and the service's
 * list.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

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
 * Registers itself as the click listener for the player buttons and as the row click and context
 * menu listener of PlaylistAdapter, which receives this activity in setupPlaylistList.
 */
public class Audio380135 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs created in onCreateDialog and refilled in onPrepareDialog each
     * time showDialog is called with them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int WAITING_DIALOG = 3;

    /**
     * Context menu group ids. onCreateTrackContextMenu adds each entry with the row position as
     * its item id, so onContextItemSelected reads the action from the group and the row from the
     * item id.
     */
    private static final int MENUID_RINGTONE = 1;
    private static final int MENUID_NOTIFICATION_RINGTONE = 2;
    private static final int MENUID_ALARM_RINGTONE = 3;
    private static final int MENUID_SHARE = 4;
    private static final int MENUID_TRACKINFO = 6;

    /**
     * REQUEST_SET_* serve three roles: the pendingRequestType value, the runtime permission
     * request code and the switch key in onRequestPermissionsResult. REQUEST_CAN_WRITE_SETTINGS is
     * the activity result code for the system write-settings screen.
     */
    private static final int REQUEST_NONE = -1;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

    private static boolean flagEnabled = true;

    // Broadcast Receivers

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio380135 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            // Set whenever a cache record is rewritten, so the adapter is redrawn only when
            // something actually moved.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With caching turned off no cached file counts as valid. Each saved record is
                // then unflagged, and each DOWNLOADED record falls back to NONE, even if its file
                // still exists.
                boolean keepCached = CachePreferences.isCacheEnabled();
                // Gates the start of queued downloads later in the loop. Records that are not
                // queued are unaffected by it.
                boolean autoDownload = CachePreferences.isStorageAvailable();

                if (activity.audioService != null) {
                    // The service's current item means something here only when the service holds
                    // this same playlist. Otherwise a placeholder AudioItem is compared instead.
                    boolean isLoadedPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isLoadedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on every iteration, so cancel(true) from onStop ends
                    // the walk after the item that is in progress.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.containsItem(fileUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileUri);
                                // A record already marked saved keeps that mark only while its
                                // file still exists. Otherwise the mark is cleared, so the row
                                // stops offering the local copy.
                                if (cacheItem.saved) {
                                    String cacheFileName = cacheItem.filePath;
                                    boolean isCacheFileValid = false;
                                    if (keepCached && activity.cacheService != null && cacheFileName != null && cacheFileName.length() > 0) {
                                        String path = activity.cacheService.getFilePath(cacheFileName);
                                        File file = new File(path);
                                        isCacheFileValid = file.exists();
                                    }
                                    if (!isCacheFileValid) {
                                        activity.cacheService.setItemSavedFlag(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    String cacheFileName = cacheItem.filePath;
                                    boolean isCacheFileValid = false;
                                    if (keepCached && activity.cacheService != null && cacheFileName != null && cacheFileName.length() > 0) {
                                        String path = activity.cacheService.getFilePath(cacheFileName);
                                        File file = new File(path);
                                        isCacheFileValid = file.exists();
                                    }
                                    if (isCacheFileValid) {
                                        activity.cacheService.setItemSavedFlag(fileUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // The status is read from the record fetched at the top of this
                                // iteration. A queued item starts downloading only when storage is
                                // available, the item is cacheable and it is not a live stream.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(fileUri);
                                        }
                                    }
                                } else {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current item of this list is set to STOPPED,
                                    // so the list does not show stale playback.
                                    if (cacheStatus == CacheItem.CacheStatus.PLAYING
                                            || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                        if (!isLoadedPlaylist || !isCurrentItem) {
                                            activity.cacheService.setItemStatus(fileUri, CacheItem.CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while sound is
                            // playing, and PAUSED while paused. In any other state its record is
                            // left as it is. This runs even when the item has no cache record.
                            if (isLoadedPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheStatus status;
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                    activity.cacheService.setItemStatus(fileUri, status);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                                    activity.cacheService.setItemStatus(fileUri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run. Playback statuses
                    // are neither cleared nor set.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (activity.cacheService.containsItem(fileUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileUri);
                                if (cacheItem.saved) {
                                    String cacheFileName = cacheItem.filePath;
                                    boolean isCacheFileValid = false;
                                    if (keepCached && activity.cacheService != null && cacheFileName != null && cacheFileName.length() > 0) {
                                        String path = activity.cacheService.getFilePath(cacheFileName);
                                        File file = new File(path);
                                        isCacheFileValid = file.exists();
                                    }
                                    if (!isCacheFileValid) {
                                        activity.cacheService.setItemSavedFlag(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    String cacheFileName = cacheItem.filePath;
                                    boolean isCacheFileValid = false;
                                    if (keepCached && activity.cacheService != null && cacheFileName != null && cacheFileName.length() > 0) {
                                        String path = activity.cacheService.getFilePath(cacheFileName);
                                        File file = new File(path);
                                        isCacheFileValid = file.exists();
                                    }
                                    if (isCacheFileValid) {
                                        activity.cacheService.setItemSavedFlag(fileUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed for the AsyncTask result type.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread, so the adapter can be notified directly here.
            if (!isCancelled()) {
                if (changed == true) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }
    /**
     * Handles the audio service's local broadcasts. Every action is ignored unless the service
     * holds this playlist, so playback started from another list does not change this player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio380135.this.isPlaylistPlaying()) {
                return;
            }

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.STATE");
                // The extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf rejects any other string with an exception.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing takes the title from the service, shows the pause button, stops
                    // the blink and rewinds the bar and elapsed time to zero.
                    case Preparing:
                        if (audioService != null) {
                            Audio380135.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio380135.this.updatePlayPauseButtons(true);
                        Audio380135.this.stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio380135.this.setCurrentTime("0:00");
                        break;
                    // Playing goes through refreshPlayerUi, which reloads duration, position and
                    // title and restarts the once-a-second progress updates.
                    case Playing:
                        Audio380135.this.refreshPlayerUi();
                        Audio380135.this.updatePlayPauseButtons(true);
                        Audio380135.this.stopStatusBlink();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        Audio380135.this.updatePlayPauseButtons(false);
                        Audio380135.this.startStatusBlink();
                        break;
                    case Stopped:
                        // onStop drops the cached seekBar, so it is looked up again here before it
                        // is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio380135.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio380135.this.setCurrentTime("0:00");
                        Audio380135.this.updatePlayPauseButtons(false);
                        Audio380135.this.stopStatusBlink();
                        // Clears the title after a stop unless it already shows the no_track text.
                        // NOW_PLAYING_TEXT_CHANGED applies the same rule for a stopped service.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                Audio380135.this.setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // After any state change all rows are redrawn, so per-row playback marks follow
                // the new state. recyclerView is the one set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value drives the bar and the formatted elapsed text. A missing
                    // extra reads as 0.
                    int seekPos = intent.getIntExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    Audio380135.this.setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. While the service is stopped, any other
                // text is blanked unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = Audio380135.this.getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                Audio380135.this.setTrackTitle(text);
            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. It also becomes statusText through
                // setTrackTitle, so it is saved with the instance state.
                String errorMessage = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio380135.this.setTrackTitle(errorMessage);
                }
            }
        }

    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }
    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded lists replace the playlist
     * field, pick up the saved modes, are synced to the service and are bound to the list. Errors
     * only affect the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it holds none or the same one.
                boolean handToService = true;
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous one. A service with no list or with a list of the same id
                // gets the new one. A service holding another list, or no bound service, does not.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    handToService = false;
                }

                // The saved preferences override whatever repeat and shuffle modes the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = Audio380135.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio380135.this.getSavedShuffleMode();

                // The manager passes the list through a static holder rather than the intent. Null
                // means there is nothing to show, and the UI is left unchanged.
                Playlist loadedPlaylist = Audio380135_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist sets the new list's current index from the service's
                    // current track before handing it over, and setupPlaylistList then binds it
                    // and may start the pending autoplay.
                    Audio380135.this.syncServicePlaylist(playlist);
                    Audio380135.this.setupPlaylistList();
                    Audio380135.this.updateModeIndicators();
                    // The loaded list is written back to the playlist file. The expanded branch
                    // skips this step, because expandPlaylist asks the manager to save after
                    // expanding.
                    Audio380135.this.savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    Audio380135.this.refreshPlayerUi();
                    if (audioService != null) {
                        if (Audio380135.this.isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                Audio380135.this.startStatusBlink();
                            }
                        }
                    }
                }
            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list arrived, so the list is rebuilt from the resource arrays.
                // The manager answers that request with PLAYLIST_EXPANDED.
                Audio380135.this.expandPlaylist();
            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over rule as for a loaded list: it is decided against the previous
                // playlist before the field is replaced.
                boolean handToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    handToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio380135.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio380135.this.getSavedShuffleMode();

                Playlist loadedPlaylist = Audio380135_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio380135.this.syncServicePlaylist(playlist);
                    Audio380135.this.setupPlaylistList();
                    Audio380135.this.updateModeIndicators();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded list came back.
                Audio380135.this.stopRefreshAnimation();
            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs UI work here, because only expansion shows the
                // spinner. Load and save errors leave the screen as it is.
                String statusName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if (status == PlaylistStatus.ERROR_LOADING || status == PlaylistStatus.ERROR_SAVING) {
                    } else if (status == PlaylistStatus.ERROR_EXPANDING) {
                        Audio380135.this.stopRefreshAnimation();
                    }
                }
            }
        }

    }
    // End of Broadcast Receivers

    private int toolbarColor;

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppId on first use.
     */
    int appNameId = -1;

    /**
     * Starting colours for the player controls. applyThemeColors in onCreate and
     * onToolbarSwatchReady replace both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays call for expansion. It decides between loading from file and
     * building at once in onCreate, whether the refresh action is offered, and whether onStop and
     * onRestart involve the manager.
     */
    private boolean playlistExpandable;

    /**
     * The list shown on screen. After onServiceConnected or a sync it can be the same object the
     * service holds, so index and mode changes reach both.
     */
    private Playlist playlist;
    private AudioCacheApi cacheMonitor;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu starts the spinner when it sees the flag, and the flag survives
     * recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is reset to
     * -1 once used, so it starts playback at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only on a fresh launch that did not come from the notification. It asks for the first
     * track to start once both the list and the service are ready.
     */
    private boolean autoPlayPending;

    /**
     * serviceBinding is set when bindService is issued, and serviceBound when the connection
     * arrives. onStop unbinds when either is set, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Remember which sound action and which row are waiting on a permission screen or dialog. -1
     * means none, and both are reset after every outcome.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * A single Toast is reused, so quick mode toggles replace the text instead of queueing several
     * messages.
     */
    private Toast toast = null;
    private boolean showShareAction = true;
    /**
     * These flags decide which context menu entries are added and whether the matching actions
     * run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Looked up lazily by the setters. trackTitleView and seekBar are nulled in onStop and
     * playTrackAt so they are found again from the current layout.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on each blink tick, alternating the elapsed time between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted from task callbacks touch
     * dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Scroll offset of the track info dialog. It is saved and restored, and onPrepareDialog
     * scrolls back to it.
     */
    int trackInfoScrollY;

    /**
     * Rotation of the default display at creation, or -1 if no display was returned.
     */
    int displayRotation = -1;

    /**
     * The last text given to setTrackTitle. It is saved with the instance state and compared with
     * the no_track string to decide whether new titles may overwrite it.
     */
    private String statusText;

    /**
     * One checker is shared by all instances and answers isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The info dialog's content, inflated once in onCreateDialog and refilled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open. OK and cancel clear it, and it is saved so the
     * dialog content can be rebuilt.
     */
    private boolean showingTrackInfo;

    // These are used for restoring state if a track info dialog is being shown.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is kept as a parcelable across recreation, so a
     * waiting dialog shown again can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling the waiting dialog cancels it, and so does onDestroy.
     */
    LoadTrackInfoTask pendingTask;
    /**
     * Uri whose status page last failed with a non-status reply or an HTTP status error.
     * isHtmlChanged skips fetching for it. volatile makes a write from a loader callback visible
     * to the main thread.
     */
    volatile String lastBadHtml;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance. If it yields null,
            // refreshPlayerUi and the checks below see no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed first, so seek bar and title reflect the service even when the
            // playlist reconciliation below changes nothing.
            refreshPlayerUi();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }
            // Reconciles the two lists. A non-empty service list with the same id is adopted so
            // both sides share one object and its current index. An empty or missing service list
            // receives ours. A different service list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object means later setCurrentIndex and mode
                        // changes here affect the list the service is playing.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable list, so it gets this one without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent takes precedence over the plain autoplay
                // flag. Both are cleared so the start happens only once. As in refreshAdapter, it
                // starts only when the service is stopped, or paused on a different list.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !sameList;
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays and both flags clear. If the service is already playing this list, nothing
                // starts, but both flags still clear.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators follow the saved preferences, not the adopted list.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is pointed at the shared audio_cache.dat first. Its records from
            // this screen's own cache file are then merged in, so the merge lands in that current
            // file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio380135_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the monitor reference along with the flag means no stale cache monitor
            // survives a lost connection.
            cacheMonitor = null;
        }
    };

    /**
     * Each tick toggles the elapsed time view. BlinkController decides the timing.
     * startStatusBlink runs it while paused, and stopStatusBlink ends it and leaves the view
     * visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The bar is given -1, which
                    // ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reschedules itself through the seek bar only while playing, so
                    // the chain ends on pause or stop and restarts when refreshPlayerUi sees
                    // playback again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio380135.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built. -1 means no row and goes
        // straight to super.
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();
            // The track info group is handled after this switch by opening the waiting dialog.
            if (groupId != MENUID_TRACKINFO) {
                Intent intent = null;
                groups:
                switch (groupId) {
                    // Setting a ringtone needs the write-settings permission first (only checked
                    // on Android 6.0 and later) and then storage permission. The request is routed
                    // through whichever step is missing, and the menu event is consumed either
                    // way.
                    case MENUID_RINGTONE:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(REQUEST_SET_RINGTONE, itemId);
                                return true;
                            }
                            requestSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                            return true;
                        }
                        break;
                    case MENUID_NOTIFICATION_RINGTONE:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                                return true;
                            }
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                            return true;
                        }
                        break;
                    case MENUID_ALARM_RINGTONE:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(REQUEST_SET_ALARM_SOUND, itemId);
                                return true;
                            }
                            requestSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                            return true;
                        }
                        break;
                    // Shares text built by formatTrackTitle. When that is empty, it shares the
                    // listening_to text with the app's name. A missing row or playlist shows a
                    // toast instead.
                    case MENUID_SHARE:
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selectedAudioItem = this.playlist.getItem(itemId);
                                if (selectedAudioItem != null) {
                                    String trackTitleText = formatTrackTitle(selectedAudioItem);
                                    if (trackTitleText.length() == 0) {
                                        trackTitleText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, trackTitleText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Groups other than the five built in onCreateTrackContextMenu are handled
                        // here. Each acts on the row at itemId, and anything unknown goes to
                        // super.
                        switch (groupId) {
                            // Downloads a cacheable, non-live row with playback to follow. A
                            // service play intent for this row and playlist is wrapped in a
                            // PendingIntent and handed to the cache download, directly if the
                            // cache service is bound, or through a DOWNLOAD intent to
                            // AudioCacheService if not.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                        int id = IdGenerator.next();
                                        Playlist currentList = this.playlist;
                                        String title = selectedItem.title;
                                        int index = itemId;
                                        Intent playIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
                                        if (currentList != null) {
                                            playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_ID", currentList.id);
                                        }
                                        playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_MANAGER_PREFIX", Audio380135_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TITLE", title);
                                        }
                                        // The load intent is carried along so the playlist file
                                        // can be loaded again from the play intent, outside this
                                        // activity.
                                        Intent loadIntent = Audio380135_PlaylistManager.createLoadIntent(this, "Audio380135_playlist.json");
                                        playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, id, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            if (this.cacheService != null) {
                                                this.cacheService.enqueueDownload(selectedItem.uri, false, true, autoplayIntent);
                                                // This break leaves only the inner switch, so
                                                // control reaches the shared return true after the
                                                // switch.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent means nothing could be scheduled,
                                        // so the user is told the audio service could not start.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Downloads a cacheable, non-live row without autoplay, through the
                            // bound cache service when there is one and through a DOWNLOAD intent
                            // otherwise.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem rowItem = this.playlist.getItem(itemId);
                                    if (rowItem != null && rowItem.isCacheable() && !rowItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(rowItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", rowItem.uri);
                                        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling a download needs both a playlist and a bound cache
                            // service. Without one of them the event is still consumed.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem rowItem = this.playlist.getItem(itemId);
                                    if (rowItem != null) {
                                        this.cacheService.cancelDownload(rowItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Both groups play the selected row, as a row tap does.
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            // Pauses only when the row is the service's current track of this same
                            // list. Otherwise the event is consumed with no effect.
                            case 16:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(svcIntent);
                                    return true;
                                }
                                break groups;
                            // Stops under the same rule as pause: the row must be the service's
                            // current track of this list.
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(svcIntent);
                                    return true;
                                }
                                break groups;
                            // Rewinds a row. The service's current track is also sought to 0.
                            // Either way its saved cache progress is zeroed, and the list is
                            // redrawn to show it.
                            case 18:
                                if (audioService != null && this.playlist != null) {
                                    boolean reset = false;
                                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        reset = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        reset = true;
                                    }
                                    if (reset) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the row's cached file, through the bound cache service or
                            // through a DELETE intent to AudioCacheService.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem rowItem = this.playlist.getItem(itemId);
                                    if (rowItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(rowItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", rowItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(WAITING_DIALOG);
                }
            }
            // Any group handled here returns true, including those whose checks took no action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // Lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers below register with this local manager, so they hear only broadcasts sent
        // inside this app's process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio380135_activity_title);

        // Inflates the player controls into their stub. If inflation yields nothing, the stub is
        // hidden so it takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The cached fields are reused if already set, and each button present in the layout
        // routes to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(Audio380135.this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(Audio380135.this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio380135.this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio380135.this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(Audio380135.this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(Audio380135.this);
        }

        // The layout must contain the recycler view, because it is used without a null check here
        // and in many handlers.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once per instance.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppId(this);
        }

        boolean trackInfoPending = false;
        // A restored pendingItem means a track info fetch was interrupted, and trackInfoPending then
        // changes the maximum age passed to loadPlaylist.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown again at once, before any service or playlist state
            // arrives.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // Read on every creation, including recreation. onServiceConnected and
            // setupPlaylistList clear it once used.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch gives true, rotation gives false, and a tap on the playback
        // notification gives false, so only a fresh launch starts the first track.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is neither loading nor expanding, an expandable playlist is loaded
        // from file and any other playlist is built at once from the resource arrays. Otherwise
        // the manager's broadcasts supply the list, and the spinner shows while it expands.
        if (!Audio380135_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio380135_track_types, R.array.Audio380135_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The default age limit is 86,400,000 ms, one day. With the info dialog open or a
                // fetch pending, 0 is passed instead.
                long maxPlaylistStatusAge = 86400000;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxPlaylistStatusAge = 0;
                }
                this.loadPlaylist(maxPlaylistStatusAge);
            } else {
                // Non-expandable lists are built synchronously from the title, file, description
                // and type arrays under this screen's asset folder.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.folder = "Audio380135/playlist_845055_417767_380135";
                Playlist.PlaylistExpander expanded = exp.addTracks(this, R.array.Audio380135_track_files,
                        R.array.Audio380135_track_titles, R.array.Audio380135_track_descriptions,
                        R.array.Audio380135_track_types);
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = this.getSavedShuffleMode();
                expanded.repeatMode = this.getSavedRepeatMode();
                // The class name is the playlist id. isSameAs compares it, and expandPlaylist
                // uses the same id and folder, so lists from either path count as the same
                // playlist to the service.
                expanded.id = this.getClass().getName();
                this.playlist = expanded.build();
                this.setupPlaylistList();
            }
        } else {
            // On a fresh launch the expandable flag is computed here so the refresh action
            // appears. After recreation the saved bundle has already restored it.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio380135_track_types, R.array.Audio380135_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Resumes the spinner for an expansion still running, for example after rotation.
            if (Audio380135_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the control colours from the toolbar theme.
        this.applyThemeColors(-1);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        // The share action is pinned to the toolbar with its icon, or removed from the menu
        // entirely.
        if (this.showShareAction) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if the permission is now granted, the
        // remembered row continues to the storage permission step. Otherwise the pending request
        // is forgotten.
        if (requestCode == REQUEST_CAN_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
                    this.ensureStoragePermission(this.pendingRequestType, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expandable lists pick up what the manager did while the screen was stopped: an expanded
        // list is expanded again, and a saved one is loaded from file with the one-day age limit.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio380135_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxPlaylistStatusAge = 86400000;
                this.loadPlaylist(maxPlaylistStatusAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause records the scroll position, playback state and current track even
        // if the process is then killed.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks recreation for a configuration change. onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is in progress, so onCreate can tell that a fetch was
        // interrupted.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // These keys must match the ones read in onCreate exactly, including their spelling.
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog view only while the dialog is showing.
        // Otherwise the last recorded value is kept.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so preference changes made elsewhere apply
        // here.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while one is bound or already in flight. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!this.serviceBound) {
            if (!this.serviceBinding) {
                this.serviceBinding = true;
                Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.START", null, this, AudioService.class);

                intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);

                bindService(intent, Audio380135.this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registrations never pile up.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = null;

            filter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = null;

            filter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = null;

            filter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs before the connection usually arrives, so the player first shows its idle state and
        // onServiceConnected refreshes it again.
        Audio380135.this.refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would write the file anyway.
        if (this.playlistExpandable && !Audio380135_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancelling with interruption ends the cache walk at its next isCancelled check.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            unbindService(Audio380135.this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also clears startProgressWhenReady, so a stopped screen does not start the spinner later
        // from that flag.
        this.stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its callback does not post dialogs to a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container when the base class reports a delayed ad
        // load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Analytics and navigation

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio380135_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of possible parent screens come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Toolbar

    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        LinearLayout linearLayout;

        // -1 means no swatch colour. Then only the control colours are updated, not the controls'
        // background.
        if (color != -1) {
            this.toolbarColor = color;
            linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The contrast colour becomes the active colour for the player controls.
        this.applyThemeColors(contrastColor);
    }

    // Dialogs

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, and again when a managed dialog is restored, so it must
        // rebuild the content from the trackInfo* fields.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The info dialog is filled only while showingTrackInfo is set. The title falls
                // back to track_has_no_title when empty.
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        TextView view;

                        view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                        if (view != null) {
                            String title = "";
                            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                                title = this.trackInfoTitle;
                            } else {
                                title = this.getString(R.string.track_has_no_title);
                            }
                            view.setText(title);
                        }

                        {
                            // Each optional section shows its heading, divider line and text
                            // together when the field has text, and hides all three otherwise. The
                            // artist, album and year sections follow this pattern and stay hidden
                            // after fillTrackInfo, which blanks those fields.
                            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                            View line = this.trackInfoView.findViewById(R.id.artist_line);
                            view = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (view != null) {
                                    view.setText(this.trackInfoArtist);
                                    view.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            View heading = this.trackInfoView.findViewById(R.id.album_heading);
                            View line = this.trackInfoView.findViewById(R.id.album_line);
                            view = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (view != null) {
                                    view.setText(this.trackInfoAlbum);
                                    view.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            View heading = this.trackInfoView.findViewById(R.id.year_heading);
                            View line = this.trackInfoView.findViewById(R.id.year_line);
                            view = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (view != null) {
                                    view.setText(this.trackInfoYear);
                                    view.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            View heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                            View line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                            view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (view != null) {
                                    view.setText(this.trackInfoShoutcast);
                                    view.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            View heading = this.trackInfoView.findViewById(R.id.description_heading);
                            View line = this.trackInfoView.findViewById(R.id.description_line);
                            view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (view != null) {
                                    view.setText(this.trackInfoDescription);
                                    view.setVisibility(View.VISIBLE);

                                    // The scroll is posted so it runs after the dialog lays out
                                    // the text. Scrolling before layout would clamp the offset to
                                    // zero.
                                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        scrollView.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, Audio380135.this.trackInfoScrollY);
                                            }
                                        });
                                    }
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                break;
            // Starts the fetch for the pending item. Live streams ask TrackInfoLoader for the
            // stream status page. Assets and other files are read for tags through the asset or
            // stream task.
            case WAITING_DIALOG:
                if (this.pendingItem != null) {
                    final AudioItem item = this.pendingItem;
                    if (item.type.isLiveStream()) {
                        // A stream whose status page last failed is not fetched again. Basic info
                        // is shown at once instead.
                        if (isHtmlChanged(item.uri)) {
                            this.pendingItem = item;
                            TrackInfoLoader.ResultListener cb = new TrackInfoLoader.ResultListener() {
                                @Override
                                public final void onTrackInfoLoaded(LoadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // A server that answered without a status page records this
                                    // uri as failed, so the next request for it skips the fetch.
                                    // A connection error is not recorded.
                                    if (code == TrackInfoLoader.ERROR_NOT_STATUS_PAGE || code == TrackInfoLoader.ERROR_HTTP_STATUS) {
                                        lastBadHtml = url;
                                    }
                                }

                            };

                            TrackInfoLoader loader = new TrackInfoLoader(cb);
                            this.pendingTask = loader;
                            loader.execute(new String[]{item.uri});
                            // The dialog stays open until a callback calls showTrackInfo.
                            return;
                        }
                        this.showTrackInfo(item, LoadResult.empty());
                        return;
                    }
                    this.pendingItem = item;

                    TrackInfoCallback cb = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // The tags are not shown (see fillTrackInfo), and a file carries no
                            // stream status.
                            showTrackInfo(item, LoadResult.empty());
                        }

                    };

                    // Example: folder "Audio380135/playlist_845055_417767_380135" and uri "a.mp3"
                    // open "Audio380135/playlist_845055_417767_380135/a.mp3". With no playlist or
                    // an empty folder the uri is opened alone.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(cb);
                        this.pendingTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws an IOException, such as FileNotFoundException for a
                            // compressed asset. The catch then clears the fetch state and posts
                            // basic info.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            this.pendingTask = null;
                            this.pendingItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, LoadResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamTrackInfoTask streamTask = new StreamTrackInfoTask(cb);
                    this.pendingTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                // Without a pending item, for example after a fetch ended during recreation, the
                // waiting dialog is removed. The removal is posted so it runs after showDialog has
                // finished.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(WAITING_DIALOG);
                        }
                    });
                }
                break;
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog discards the dialog. onPrepareDialog fills the
        // dialog each time it is shown.
        switch (id) {
            case TRACK_INFO_DIALOG:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated content is kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case WAITING_DIALOG:
                // Cancelling the waiting dialog cancels the fetch, forgets the item and removes
                // the dialog, so the next request builds a fresh one.
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(WAITING_DIALOG);
                        }
                    }
                });
                return progDlg;
        }
        return super.onCreateDialog(id);
    }

    // Options menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio380135.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll state is saved before rebuilding the list from the resource arrays.
                savePlaybackState();
                this.expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String trackTitleText = "";
                // With a loaded track the service's now-playing text is shared, plus its uri when
                // the item is shareable. For example, now-playing text "X" with uri "u" gives the
                // listening_to text for X, a space, then u.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackTitleText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (trackTitleText.length() > 0) {
                                trackTitleText = trackTitleText + " ";
                            }
                            trackTitleText = trackTitleText + audioItem.uri;
                        }
                    }
                } else {
                    // Without a service track, the current item of this list is formatted instead.
                    // With no current index the text stays empty and the app name is shared.
                    if (this.playlist != null) {
                        if (this.playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = this.playlist.getCurrentItem();
                            trackTitleText = formatTrackTitle(audioItem);
                        }
                    }
                }
                if (trackTitleText.length() == 0) {
                    trackTitleText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitleText);
                this.startActivity(intent);
                handled = true;
                break;
            // Shuffle changes are applied and then also passed on to super, because handled stays
            // false.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat changes need a playlist. Without one the item goes to super unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here are offered to the base class, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem;
        // The submenu checks come from the saved preferences, not from the list, so they match the
        // indicators drawn by updateModeIndicators.
        modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu shuffleModeMenu = modeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                MenuItem item = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu repeatModeMenu = modeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int itemId;
                // A missing repeat mode maps to off, like OFF itself.
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the pending sound type. On a grant the remembered row is applied.
        // Every outcome clears the pending request.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Audio380135.this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Audio380135.this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Audio380135.this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = REQUEST_NONE;
        this.pendingRequestIndex = -1;
    }

    // Methods from OnClickListener

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent = null;

            // Hands this list to the service and plays its current index, or index 0 when there is
            // no list. Nothing happens before the service connects.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list it moves the track. Otherwise only the local
                // current index steps back and the rows are redrawn, so the next Play starts
                // there.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio380135.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Next follows the same split as prev, advancing the local list as a manual step
                // when the service holds another list.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio380135.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, based on the saved mode rather than the
                // list's own field.
                Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                String message = null;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        this.setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        this.setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        this.setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Methods from OnRowClickListener

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    // Called when the context menu needs to be configured
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int pos) {
        // Entries are offered only for a valid row, and each carries the row position as its item
        // id. The info entry needs an item, and the ringtone entry needs telephony.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(pos)) {
                AudioItem item = this.playlist.getItem(pos);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(MENUID_TRACKINFO, pos, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled) {
                    if (this.hasTelephony()) {
                        contextMenu.add(MENUID_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (this.notificationEnabled) {
                    contextMenu.add(MENUID_NOTIFICATION_RINGTONE, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    contextMenu.add(MENUID_ALARM_RINGTONE, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    contextMenu.add(MENUID_SHARE, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Helpers

    private String formatTrackTitle(AudioItem item) {
        // Builds the share text, wrapped in the listening_to string unless empty. For example, title
        // "Song" with artist "A" and album "B" gives "Song (A, B)". A public uri is appended after
        // a space. An item with no title uses its uri alone, or an empty string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // More cases: title "Song" with only year "1999" gives "Song (1999)", with album
                // "B" and year "1999" gives "Song (B, 1999)", and with no artist, album or year it
                // stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void ensureStoragePermission(int requestType, int index) {
        // The request is remembered first, because it may only finish after a permission dialog,
        // in onRequestPermissionsResult.
        this.pendingRequestType = requestType;
        this.pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the app's own dialog comes first and Yes
            // triggers the system request. Otherwise the system request is made directly. In both
            // cases the result comes back with the sound type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio380135.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                    return;
                                }
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // With storage permission already granted the sound is set at once, and the pending
        // request is cleared.
        switch (requestType) {
            case REQUEST_SET_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    private void requestSettingsPermission(int requestType, int index) {
        this.pendingRequestType = requestType;
        this.pendingRequestIndex = index;
        // Yes opens the system write-settings screen for this package, and the result comes back
        // in onActivityResult with REQUEST_CAN_WRITE_SETTINGS. No or cancel forgets the pending
        // request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.Calvitro.DJMAAFKANLAHOFFLINE"));
                            startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
                            return;
                        }
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads the named playlist file if it is no older than maxAgeMillis, then
        // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.action.LOAD", null,
                this, Audio380135_PlaylistManager.class);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380135_playlist.json");
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio380135_PlaylistManager.class);
        // Seeds the manager's static holder with a list that carries this screen's folder, source,
        // modes and class-name id but no tracks. The intent carries the resource array ids to
        // expand from.
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.folder = "Audio380135/playlist_845055_417767_380135";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = getSavedShuffleMode();
        exp.repeatMode = getSavedRepeatMode();
        exp.id = getClass().getName();
        Audio380135_PlaylistManager.setLoadedPlaylist(exp.build());
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio380135_track_files);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio380135_track_titles);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio380135_track_descriptions);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio380135_track_types);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380135_playlist.json");
        // The manager saves the expanded list itself, which is why the expanded branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an expansion error stops it.
        startRefreshAnimation();
    }

    /**
     * The current playlist, which may be null, is passed through setLoadedPlaylist, not through
     * the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.action.SAVE", null,
                this, Audio380135_PlaylistManager.class);
        // The file name must match the one used by loadPlaylist and expandPlaylist.
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380135_playlist.json");
        Audio380135_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, LoadResult info) {
        String shoutcastText;
        // LoadResult.empty() is compared by reference and stands for no stream data. Example: item
        // "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
        if (info != null && info != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The status text lists online or offline (any nonzero status counts as online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate, one per
            // line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final LoadResult info) {
        // The pending state is cleared at once, and the dialog swap is posted to the main thread
        // because callbacks can arrive from task code.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The waiting dialog is removed before the info dialog opens. The scroll
                    // offset resets to the top for a new item.
                    removeDialog(WAITING_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    // Returns true unless the url is the one whose status page last failed.
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Hands the playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not the activity's current list, the current index is
                // carried over only if the service's list has the same id as the new one.
                // Otherwise the method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an object, then by uri. Example: the service plays an item whose uri is
                    // at index 2 of the new list, so index 2 becomes current.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes on the service's playback state, so its rows show whether
                // that track is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service holds no list, the same object, or a list with the same id.
            // startIndex is reset to 0 after every setPlaylist in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // Shuffle is drawn in the active colour and sequential in the inactive one.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The local list is reshuffled each time shuffle is chosen. Choosing sequential only
            // changes the mode field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only if it does not hold the same tracks as the
            // local list, or there is no local list. A shared list is therefore shuffled only
            // once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.containsSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored by enum name, which getSavedShuffleMode reads back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // ONE_TRACK uses the repeat-one icon. Both repeat modes are drawn in the active
            // colour, and OFF uses the plain icon in the inactive colour.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its own setter, and the local list gets it as a field.
        // The name stored under REPEAT_MODE is what getSavedRepeatMode reads back.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and while the service holds this list. Exactly
        // one of the two buttons is visible.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 takes the primary text colour of the toolbar theme. If no toolbar theme resolves, the
        // previous active colour is kept.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        // The inactive colour is derived from the active one through the toolbar theme, and equals
        // the active one when no theme resolves.
        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // Shuffle and repeat start in the inactive colour, and updateModeIndicators recolours
            // whichever mode is on.
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    private void setAsSound(int index, int soundType) {
        // Each check that fails shows its own toast: storage not mounted, no playlist, invalid
        // row, live stream, or a ringtone request on a device without telephony.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist's asset folder and the
                    // RingtoneManager type. Its outcome arrives as a RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        int nameId;
        // Maps the alarm, ringtone and notification types to display names. Any other type throws
        // IllegalArgumentException.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text is still saved with the
        // instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The current index is moved even when playback cannot start, so the list still
            // highlights the chosen row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at that index and a service reference
        // exists.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind again, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private static String getEventPrefix() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setupPlaylistList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as both listeners. Later calls only swap
        // its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio380135));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the first fully visible row saved by savePlaybackState, or row 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Applies pending autoplay only when the service is connected. Otherwise the flags stay
        // set for onServiceConnected. Playback starts only if the service is stopped, or paused on
        // a different list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            // An unknown stored name makes valueOf throw. The fallbacks below are reached only
            // when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            // Same rule as the repeat mode, with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Records the first fully visible row, or 0 when none is fully visible. The playlist's
            // state name and current index are added only when a playlist exists.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // Checks only that the service holds this same playlist. It is true whether that list is
        // playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 apps could write system settings without asking, so the check returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only a phone type of NONE rules
        // the ringtone out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows progress on the refresh item, or remembers to do so once the menu exists.
    private void startRefreshAnimation() {
        boolean pending;
        // Without the menu item the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Clearing the action view restores the plain refresh icon. The pending flag is
            // cleared either way.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up fresh each time, because onStop drops it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is active only while the service holds this list. Otherwise the player shows
            // an idle state: zero times, the no_track title, no blink, and redrawn rows.
            if (audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet, no text was set, or
                    // the text is no_track, so an error message or blank title otherwise stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updates. progressUpdater stops them
                        // when playback ends.
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A drag moves playback only while the service holds this list, and the elapsed
                // text follows the drag.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopStatusBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startStatusBlink() {
        // BlinkController toggles the elapsed time until stopStatusBlink runs.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopStatusBlink() {
        // The elapsed time is forced visible, so a stop mid-blink does not leave it hidden.
        // Nothing happens while the view is unknown.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
