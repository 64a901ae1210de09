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

// Super
public class Audio380133 extends AndromoActivity implements
			// Interfaces
			View.OnClickListener,
			PlaylistAdapter.OnRowClickListener,
			PlaylistAdapter.ContextMenuListener {

	// Private Properties
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text. It is read from the dialog when state is saved and
	 * applied again after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being loaded; non-null while dialog 3 is up. Saved as
	 * GettingTrackInfo so the load can start again after recreation.
	 */
	AudioItem pendingItem;
	LoadTrackInfoTask infoTask;
	/**
	 * Compared with an item uri by isNewBadHtml, and saved across recreation as LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track resources need expansion. When true, the playlist is loaded, expanded and
	 * saved through the manager. The flag is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start that was not opened from the notification. It is cleared once
	 * auto-play has been handled.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * True while refresh progress is owed to a menu item that does not exist yet. It is cleared
	 * once the progress is shown.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether the refresh menu item is kept in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. onPrepareDialog fills the dialog only then, and
	 * the flag is saved across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheServiceState;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate looks up the app name's string id, which the generic share text uses.
	 */
	int appNameId = -1;
	/**
	 * -1 when no sound operation is pending. Otherwise 1, 2 or 3 for ringtone, notification or
	 * alarm, which doubles as the permission request code.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index of the pending sound operation; -1 when none.
	 */
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, before the connection exists. It is reset together with
	 * serviceBound in onStop.
	 */
	private boolean bindRequested = false;
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private boolean currentTimeHidden = false;
	/**
	 * Created with the activity, so the runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra; -1 means none. It is used once, by
	 * onServiceConnected or refreshPlaylistAdapter.
	 */
	private int autoPlayTrack = -1;

	// Connection to the audio service.
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlayerControls();
			// Same treatment as a Paused state broadcast in AudioServiceReceiver. Reconnecting to
			// a service paused on this playlist leaves the time display as a live pause would.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {

					// Use the service's playlist if it is the same as ours.
					if (playlist.isSameAs(servicePlaylist)) {
						// From here on the activity and the service share one Playlist object.
						// Changes made through playlist, such as shuffleMode, are therefore seen
						// by the service directly.
						playlist = servicePlaylist;
						// Every hand-over of a playlist in this class is followed by startIndex
						// = 0, and most also by setAutoPlay(false). Keep any new hand-over
						// consistent with them.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no tracks yet, so it takes this activity's playlist, and the
					// deferred auto-play below can start from it.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Handle a deferred auto-play request. As in refreshAdapter, only a stopped
				// service, or one paused on another playlist, is started.
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist;
				if (autoPlayTrack >= 0) {
					// A track index from the launching intent wins over plain auto-play on start.
					// Both flags are set only in onCreate and are cleared here after use, so a
					// later reconnect does not replay them.
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			// Icons come from the saved preferences, not from the service, so they show the last
			// choice made in this activity.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Connection to the audio cache service.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The shared cache file and this activity's own playlist cache file; the second name
			// carries the same Audio380133 prefix as the other per-activity names.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio380133_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceState = null;
		}
	};

	// Toggles the visibility of the current time text.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each call flips the view and the flag together, so two calls restore the
				// original visibility.
				if (currentTimeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms, but only while the service reports playing. Once
			// playback pauses or stops the chain ends, and updatePlayerControls starts it again on
			// the next Playing state.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position, and the time text falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio380133.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};




	// Protected Properties
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;




	// Private Methods
    private String getNowPlayingText(AudioItem item) {
        // Builds the share text. Example: title T, album A, artist B and year Y give "T (A, B,
        // Y)"; with only year Y it is "T (Y)". A shareable item gets a space and its uri appended.
        // Without a title the uri alone is used and is not repeated. The result always passes
        // through the listening_to format, even when the text is empty.
        String text = "";
        if (item != null) {

            // Get title.
            String title = item.title;

            // Get title, if it is available.
            if (title != null && title.length() > 0) {

                // Get other info.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Determine what info we have.
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // If we have any other info...
                if (haveAlbum || haveArtist || haveYear) {

                    // Get the other info displayed in parentheses after the title.
                    String subtext = " (";
                    if (haveAlbum) {
                        subtext += album;
                        if (haveArtist) {
                            subtext += ", " + artist;
                        }
                        if (haveYear) {
                            subtext += ", " + year;
                        }
                    } else if (haveArtist) {
                        subtext += artist;
                        if (haveYear) {
                            subtext += ", " + year;
                        }
                    } else if (haveYear) {
                        subtext += year;
                    }
                    subtext += ")";
                    title += subtext;
                }
                text = title;

                // Add URL, if it is shareable.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {

                // Use URL if the title wasn't available.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Add message, unless empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Applies a ringtone (1), notification (2) or alarm (3) sound, first securing
     * WRITE_EXTERNAL_STORAGE. The operation code doubles as the permission request code. The code
     * and track index are stored first so that the rationale dialog and onRequestPermissionsResult
     * can finish the job. When the permission is already held, the sound is applied at once and
     * the pending data cleared. Any other code does nothing beyond that.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {

        // Record pending operation.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // If we don't have permission yet...
        boolean havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!havePermission) {

            // See if we should show a permission rationale.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {

                // Tell the user what we want to do and then ask for permission.
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,

                        // When the user clicks Accept, ask permission.
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int btnIndex) {
                                switch (btnIndex) {

                                // Continue and possibly show system permission dialog.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio380133.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;

                                // Otherwise clear the permission request data.
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                }
                            }
                        },

                        // If the dialog is canceled, clear the permission request.
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }

                );
                return;
            }

            // Ask directly for the permission.
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
            return;
        }

        // Apply sound now.
        switch (requestCode) {
        case 1:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Clear permission data.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * The age limit reaches the manager as MAX_AGE_MILLISECS, and callers pass 86400000 or 0. The
     * file name must match the one used when saving. The reply is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which starts a fresh expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {

        // Set up to load the playlist on the service.
        Intent loadIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.action.LOAD", null,
                this, Audio380133_PlaylistManager.class);
        loadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380133_playlist.json");
        loadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Start the service to load the playlist.
        startService(loadIntent);
    }

    /**
     * Fills the fields onPrepareDialog reads. Only the title, the Shoutcast block and the
     * description get content here. Artist, album and year are always emptied, so those sections
     * stay hidden. A non-empty stream name is appended to the title after a blank line.
     */
    private void showTrackInfo(AudioItem item, LoadResult info) {

        // Save the current track info text.
        String shoutcast;
        // An info that is the same object as LoadResult.empty() is handled like null and gives no
        // Shoutcast block.
        if (info != null && info != LoadResult.empty()) {
            String eol = System.getProperty("line.separator");
            String streamName = info.getSongTitle();
            if (streamName.length() > 0) {
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Online versus offline follows whether status is non-zero. Each following line
            // uses its own format resource, and the lines are joined with the platform line
            // separator.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending task and item first, so the progress dialog's cancel listener has nothing
     * left to cancel. The handler was created with the activity, so the dialog swap it runs
     * happens on the main thread.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult info) {

        // Clear the pending info variables.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Order inside the runnable matters. The progress dialog is removed first. The scroll
            // is reset and showingTrackInfo set before showDialog(2), because onPrepareDialog
            // fills the view only while the flag is true and then scrolls to trackInfoScrollY.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Remove the Getting Track Info dialog.
                    removeDialog(3);

                    // Load the track info into the variables used by the track info dialog.
                    showTrackInfo(item, info);

                    // Ensure scroll position is zero.
                    trackInfoScrollY = 0;

                    // Remember that the track info dialog is showing.
                    showingTrackInfo = true;

                    // Show the track info dialog.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // The file track info helpers call these three where showTrackInfoDialog resets the scroll,
    // clears the pending task and item, and does nothing more.
    void getTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    void hideProgress() {
        infoTask = null;
        pendingItem = null;
    }

    void requestAudioLayoutFocus() {
    }

    /**
     * SHUFFLE only recolors, and the button keeps whatever drawable it holds. SEQUENTIAL resets
     * the drawable and uses the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int filter;
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_shuffle_black_24dp));
                filter = inactiveColor;
                break;
            case SHUFFLE:
                filter = activeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist. The service's list is shuffled
     * only when it does not share tracks with this playlist, which was just shuffled above. The
     * mode is then shown on the icon and saved.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

    	if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            	playlist.shuffle();
            }
        }

        // Update the playlist used by the service, shuffling it
        // unless it shares its tracks with the current playlist.
        Playlist sp;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        } else {
            sp = null;
        }
        if (sp != null) {
            sp.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !sp.containsSameTracks(playlist)) {
                    sp.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save shuffle mode to prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE. getSavedShuffleMode reads it back
                // with valueOf, so the key and the constant names must stay in step.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast, if desired.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Each mode sets its own drawable, and ONE_TRACK shows the repeat-one icon. OFF is drawn in
     * the inactive color and both repeating modes in the active color, applied by the SRC_IN
     * filter at the end.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int filter;
            switch (repeatMode) {
            case OFF:
                icon.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_black_24dp));
                filter = inactiveColor;
                break;
            case ONE_TRACK:
                icon.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_one_black_24dp));
                filter = activeColor;
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_black_24dp));
                icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                filter = activeColor;
                break;
            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_black_24dp));
                icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            icon.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the repeat mode through setRepeatMode instead of a field on
     * its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

    	// Update the service.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the current playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save repeat mode to prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under REPEAT_MODE. getSavedRepeatMode reads it back with
                // valueOf, so the key and the constant names must stay in step.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast, if desired.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionRationale(String message,
                                         final DialogInterface.OnClickListener clickListener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, clickListener)
            .setNegativeButton(android.R.string.no, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * When both buttons exist, exactly one of play and pause is visible. A service that is playing
     * another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Ensure we're playing the current playlist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Gets a value indicating whether the cached file at the given path exists.
     */
    private boolean isCachedFileAvailable(String path) {
        // False without a bound cache service or with an empty path. The path is resolved to a
        // file through the cache service before checking that the file exists.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null is never new. Callers pass an
     * item uri.
     */
    private boolean isNewBadHtml(String html) {
        boolean result = false;
        if (html != null) {
            result = !html.equals(lastBadHtml);
        }
        return result;
    }

    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Shows a rationale first. On Accept it opens the system write-settings screen for this
     * package with request code 50, and the reply arrives in onActivityResult. Cancelling, or any
     * other button, clears the stored operation.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        // Remember the pending operation.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Display a little dialog to give the user some context, and ask for the permission.
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                // When the user clicks Accept, ask permission.
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int btnIndex) {
                        switch (btnIndex) {

                        // Show the write settings activity and let the user handle it.
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI has to name this app's package for the settings
                            // screen to show this app. It is written out here, not read from the
                            // context.
                            intent.setData(Uri.parse("package:com.Calvitro.DJMAAFKANLAHOFFLINE"));
                            startActivityForResult(intent, 50);
                            break;

                        // Otherwise clear the permission request data.
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                },

                // If the dialog is canceled, clear the permission request.
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }

        );
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the playlist being played by the service doesn't match the current playlist...
                if (!servicePlaylist.matches(playlist)) {

                    // Leave the service alone if it is playing another playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Get the index of the item the service is currently playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        // Look up the current item in the new playlist, first by item and then by URL.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // If the index could be resolved, jump to that item.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Remember the playback state of the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is kept and reused, so repeated messages update the same toast instead of
     * creating one per message. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A toolbarTextColor of -1 means the color is taken from the resolved toolbar theme; if no
     * theme resolves, activeColor keeps its previous value. inactiveColor is derived from
     * activeColor, so it has to be computed after it. Play, pause, prev, next and both time texts
     * use activeColor. Shuffle and repeat start with inactiveColor until their own icon update
     * runs.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
    		int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        	if (theme != 0) {
        		Context context = ThemeUtils.getThemedContext(this, theme);
        		activeColor = ThemeUtils.getPrimaryTextColor(context);
        	}
        } else {
            activeColor = toolbarTextColor;
        }
        // Fallback when no toolbar theme resolves: shuffle and repeat then take the same color as
        // the active controls.
        inactiveColor = activeColor;
		int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
    	if (theme != 0) {
    		Context context = ThemeUtils.getThemedContext(this, theme);
    		inactiveColor = ThemeUtils.getInactiveColor(context, activeColor);
    	}
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: mounted external storage, a playlist, a valid index, not a live
     * stream, and telephony for ringtones only. Each failure shows a long toast and stops. type
     * must be one of the three RingtoneManager types, because getSoundTypeName throws for anything
     * else and is called on the storage and live-stream failures.
     */
    private void setAsSound(int trackIndex, int type) {

        // Verify that external storage is available and mounted, otherwise notify.
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // If we have a playlist...
        if (playlist != null) {

            // Get the selected item.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            // If we got the selected item...
            if (item != null) {

                // Don't allow creating a ringtone from a livestream.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Don't allow creating a ringtone if not telephony capable.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start the service that creates the ringtone.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {

                // Error if we couldn't get the selected item.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {

            // Error if no playlist.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects index in the playlist, hands the playlist to the service and starts the track
     * through an intent. The item is looked up through the adapter, so nothing is played until the
     * adapter exists and the service is connected. If the service is not bound yet, the same play
     * intent is used to bind it.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    	if (item != null && audioService != null) {

            // Set playlist on service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playing the selected track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", index);

            // Start the intent.
            startService(intent);

            // Bind the service if it isn't bound yet.
            trackTitleView = null;
            // trackTitleView was nulled just above, so updatePlayerControls reloads the title for
            // the new track. bindRequested stops onStart from binding a second time before the
            // connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {

        // Return analytics event name.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws IllegalArgumentException for any type other than alarm, notification or ringtone.
     */
    private String getSoundTypeName(int type) {
        int stringID;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringID = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String soundTypeName = getString(stringID);
        return soundTypeName;
    }

    /**
     * Sets the given track title.
     * @param trackTitle the title of the current track.
     */
    private void setTrackTitleText(String trackTitle) {
        // statusText is kept even when no view is found. It is saved across recreation and
        // compared with the no_track string elsewhere to tell whether a real title is shown.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds a playlist with the saved modes but no track resources and hands it to the manager
     * through its static slot. It then asks the manager service to fill the playlist from the
     * track resource arrays and save it. The folder and file name must match those used in onCreate,
     * loadPlaylistWithMaxAge and savePlaylist. The outcome comes back as PLAYLIST_EXPANDED, or as
     * ERROR with ERROR_EXPANDING; both hide the progress shown here.
     */
    private void expandPlaylist() {
        // Expands the playlist.
        // When it is finished expanding, the manager broadcasts a PLAYLIST_EXPANDED event.
        Intent expandIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio380133_PlaylistManager.class);

        // Set up to build the new playlist.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder           = "Audio380133/playlist_845055_417767_380133";
        builder.source           = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode      = getSavedShuffleMode();
        builder.repeatMode       = getSavedRepeatMode();
        builder.id               = this.getClass().getName();

        // Hand the new playlist to the manager.
        Audio380133_PlaylistManager.setCurrentPlaylist(builder.build());

        // Start the service to expand the playlist.
        expandIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID", R.array.Audio380133_track_files);
        expandIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio380133_track_titles);
        expandIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio380133_track_descriptions);
        expandIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio380133_track_types);
        expandIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380133_playlist.json");
        expandIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Display refresh progress.
        showRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. The scroll position comes
     * from getPreferences ("listIndex", written by savePlaylistScroll), a different file from
     * getPrefs. After that, a deferred auto-play runs if the service is in a state that allows it.
     */
    private void refreshPlaylistAdapter() {

    	// Get the recycler view.
    	RecyclerView recycler = recyclerView;
    	if (recycler == null) {
    		return;
    	}

        // If the adapter is null...
        if (recyclerView.getAdapter() == null) {

            // Create a new adapter for the playlist.
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio380133);
            recyclerView.setAdapter(adapter);

        } else {

            // Otherwise just give the adapter the playlist.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list index.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            // Get the list index.
            int listIndex = prefs.getInt("listIndex", 0);

            // Restore the index into the view.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

        }

        // Check if an auto-play request has been deferred.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playingCurrentPlaylist). A service that is playing, or paused on this same
                // playlist, is left alone, and the deferred request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track was played, so a deferred request is honored at
                // most once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
                    playTrack(0);
                }
            }
            // Reached on both paths except the early return above, and that return only happens
            // when the flag is already false.
            autoPlayOnStart = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file; the list scroll position uses
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the current repeat mode, reading from prefs, the current playlist,
     * or the audio service, depending on what's available.
     * @return the repeat mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        // Read current repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is no longer a
            // RepeatMode constant, so renaming a constant breaks values already saved. Because of
            // the OFF default, the result is never null while getPrefs returns a
            // SharedPreferences. The fallback chain below only covers a null prefs object.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // If there was no saved repeat mode...
        if (repeatMode == null) {

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        // Return the repeat mode.
        return repeatMode;
    }

    /**
     * Gets the current shuffle mode, reading from prefs, the current playlist,
     * or the audio service, depending on what's available.
     * @return the shuffle mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        // Read current shuffle mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rules as the repeat mode: an unknown stored name makes valueOf throw, and the
            // SEQUENTIAL default means the fallback below only runs without a prefs object.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        // If there was no saved shuffle mode...
        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        // Return the shuffle mode.
        return shuffleMode;
    }

    /**
     * Uses the first completely visible row, or 0 when none is completely visible (-1).
     * playerState and currentTrack go into the same activity preferences. commit writes
     * synchronously, so the values are stored before onPause returns.
     */
    private void savePlaylistScroll() {

        // Get the list index into the view.
        if (layoutManager != null) {

            // Save the list index and player state.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                // Save the list index with the activity.
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gets a value indicating whether the service is playing
     * the current playlist.
     * @return true if the service is playing the current playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False when either the service or the playlist is missing, so a true result also means
        // audioService is non-null.
        boolean isSame = false;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            isSame = playlist.isSameAs(serviceList);
        }
        return isSame;
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the result is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device without a TelephonyManager is treated as telephony-capable. Only PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * When the refresh menu item does not exist yet, refreshProgressPending records that progress
     * is owed. onCreateOptionsMenu shows it once the item exists, and the flag is saved across
     * recreation. Once the progress is shown, the flag is cleared.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {

            // No refresh menu item yet, so show the progress once it is available.
            refreshProgressPending = true;
        }
    }

    /**
     * Also clears any owed progress, so a later onCreateOptionsMenu will not bring it back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressPending = false;
    }

    /**
     * Syncs the seek bar, the times, the title and the play/pause buttons with the service.
     */
    private void updatePlayerControls() {
        // Looked up on every call because onStop clears seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service plays this activity's playlist. A service
            // busy with another playlist leaves them disabled, reset to 0:00 and showing no_track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    // Get the duration.
                    seekBar.setMax(audioService.getDuration());

                    // Only update the status text if it wasn't already loaded.
                    boolean loadTrackTitle =
                            trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track));
                    // trackTitleView is nulled by playTrack and onStop, which forces the title to
                    // be reloaded from the service here. Otherwise an existing title other than
                    // no_track is kept.
                    if (loadTrackTitle) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? formatTime(total) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek, and only while
                // this playlist is the one playing; otherwise a drag just moves the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        if (fromUser == true && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(seekPosition);
                            }
                            setCurrentTimeText(formatTime(seekPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, not from the intent. The reply is
     * PLAYLIST_SAVED or ERROR with ERROR_SAVING, and neither changes the UI.
     */
    private void savePlaylist() {

        // Save the current playlist so we don't have to expand it again later.
        Intent saveIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.action.SAVE", null,
                this, Audio380133_PlaylistManager.class);
        saveIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380133_playlist.json");
        // Must run before startService below, since the manager takes the playlist from this
        // static slot.
        Audio380133_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the service to save the playlist.
        startService(saveIntent);
    }

    /**
     * Acts only when the time view exists. The view is made visible because the blinker may have
     * left it hidden mid-cycle.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Public Methods
	// implements PlaylistAdapter.OnRowClickListener interface
    @Override
    public final void onItemClick(int position) {

        // If position is not defined, leave immediately.
        if (position < 0) {
            // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
            return;
        }

        // Play the selected track.
        playTrack(position);

        // Send analytics event.
        String action = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

	// implements PlaylistAdapter.ContextMenuListener interface
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // If we have a playlist and the selected index is valid...
        if (playlist != null && playlist.isValidIndex(position)) {

            // Get the item represented by the selected index.
            AudioItem item = playlist.getItem(position);
            if (item != null) {

                // Set the menu title to the track title
                // and add the track info menu option.
                menu.setHeaderTitle(item.title);
                // The group id selects the action and the item id carries the track position.
                // onContextItemSelected decodes both, so the numbers 1, 2, 3, 4 and 6 must match
                // the cases there.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {

                // Use generic title so there is some.
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            }

            // Add option to create a ringtone, if applicable.
            if (allowRingtone && hasTelephony()) {
                // The ringtone option needs a telephony-capable device, matching the same check in
                // setAsSound.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Add options for other sound types.
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Add share option, if desired.
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio380133_activity_title);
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

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held, the stored operation resumes,
     * and it may still ask for the storage permission. If not, the pending data is dropped. Other
     * codes go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // If this is the write settings activity...
        if (requestCode == 50) {

            // If we got permission...
            if (canWriteSettings()) {

                // Carry out pending operation, if needed.
                if (permissionRequestCode != -1
                        && permissionTrackIndex != -1) {
                    // Both stored values must be set. -1 in either means the request was cleared,
                    // for example by cancelling the rationale dialog.
                    applySoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }

            } else {

                // Clear permission request.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play always hands this activity's playlist to the service first, so it takes
                // over from any other playlist. The track is the playlist's current index, or 0
                // with no playlist.
                if (audioService != null) {

                    // Set playlist on service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    // Set the track index for the item it should play.
                    intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);

                    // Start the intent.
                    startService(intent);

                    // Send analytics event.
                    String action = getAnalyticsEventName();
                    String label = getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {

                // If we're playing the current playlist, issue service command.
                if (isPlayingCurrentPlaylist()) {
                    // A true isPlayingCurrentPlaylist guarantees audioService is non-null here.
                    // The service moves its own cursor. When another playlist is playing, only the
                    // local cursor moves and the service is not told.
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {

                    // Not playing the current playlist, so just move back in the current playlist
                    // without informing the service.
                    playlist.previous();

                    // Notify the adapter that the data set has changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    // Error
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                // If we're playing the current playlist, issue service command.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {

                    // Not playing the current playlist, so just advance the current playlist
                    // without informing the service.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Notify the adapter that the data set has changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    // Error
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggle shuffle mode.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }

            } else if (id == R.id.indicator_repeat) {

                // Toggle repeat mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Each tap moves one step around the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF,
                // then saves and announces the new mode.
                switch (repeatMode) {
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                default:
                    break;
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Get the item index.
        int itemIndex = item.getItemId();
        // The item id carries the track position and the group id the action, as set in
        // onCreateTrackContextMenu. An id of -1 goes straight to the superclass.
        if (itemIndex != -1) {

            // Get the group ID, which indicates the kind of selection.
            int groupID = item.getGroupId();
            // Groups 1 to 3 set a ringtone, notification and alarm sound, in that order; these are
            // also the codes applySoundWithPermission expects. WRITE_SETTINGS is secured first,
            // and the storage permission is handled afterwards inside applySoundWithPermission.
            switch (groupID) {
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);

                            // If now-playing text was empty...
                            if (nowPlayingText.length() == 0) {

                                // Use generic "share text" so at least something's there.
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            }

                            // Share the text.
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // If we got the share intent, start the activity that will handle it.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Get the track info.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes come from IdGenerator, one for the
                        // play intent and one for the nested load intent. PendingIntents with the
                        // same request code and equal intents would otherwise be shared.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that plays the track once it is downloaded.
                        Intent playIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio380133_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio380133_PlaylistManager.createLoadIntent(this,
                                "Audio380133_playlist.json");
                        playIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a play intent the download is not started at all, but the menu
                        // event still counts as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Download the track and play it afterwards.
                        if (cacheService != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // download is requested by intent with AUTOPLAY set, and startService
                            // starts the cache service if needed.
                            cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }

                        // Send analytics event.
                        String action = getAnalyticsEventName();
                        String label = getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(itemIndex);

                // Send analytics event.
                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }
            case 16:
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service is playing. For any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service also seeks to 0, and the stored position
                    // is reset. For any other row only the cache record is reset, and that needs a
                    // bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:

                // Let the superclass handle the action.
                return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title.
        setToolbarTitle(R.string.Audio380133_activity_title);

        // Load the included layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflated before the findViewById calls for the player controls below, so views from
        // R.layout.music_controls are already in the hierarchy when they are looked up.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the play button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        // Connect the handlers for the player buttons.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Connect the handlers for the player buttons.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton  = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the recycler view that will display the list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // No null check here, so the content layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Create a linear layout manager for the list.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app name's string id.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppId(this);
        }

        // Initialize variables.
        boolean haveTrackInfo = false;

        // Restore state.
        if (savedInstanceState != null) {

            // Restore the track info dialog state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveTrackInfo = showingTrackInfo;
            // Bundle keys must match onSaveInstanceState exactly, including the spelling
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Read some parameters from the incoming intent.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // fromNotification suppresses auto-play on start. AutoPlayTrack is -1 when absent;
            // otherwise it names the track played once the service connects or the playlist
            // arrives.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that didn't come from the notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Create the playlist, unless the manager is busy with it.
        if (!Audio380133_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check resources to see if the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio380133_track_types, R.array.Audio380133_track_files);
            // An expandable playlist is loaded from its saved file, and expanded again if that
            // fails. Other playlists are built straight from the resource arrays, with no round
            // trip through the manager.
            if (playlistExpandable) {

                // Flag that we need a refresh action.
                needRefreshAction = true;

                // Load the playlist, with a maximum age of one day.
                long maxAge = !showingTrackInfo && !haveTrackInfo ? 86400000L : 0L;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. The limit drops to 0 when the
                // track info dialog was showing or pending when the state was saved.
                loadPlaylistWithMaxAge(maxAge);

            } else {

                // No need to expand the playlist, so we can just create it directly.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder           = "Audio380133/playlist_845055_417767_380133";
                builder = builder.addTracks(this,
                        R.array.Audio380133_track_files,
                        R.array.Audio380133_track_titles,
                        R.array.Audio380133_track_descriptions,
                        R.array.Audio380133_track_types);
                builder.source           = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode      = getSavedShuffleMode();
                builder.repeatMode       = getSavedRepeatMode();
                builder.id               = this.getClass().getName();

                // Get the new playlist.
                playlist = builder.build();

                // Refresh the adapter with the new playlist.
                refreshPlaylistAdapter();
            }
        } else {

            // The playlist is loading or expanding, so don't modify it at this time.
            if (savedInstanceState == null) {
                // On a fresh start the expansion flags are computed here. After recreation they
                // were already restored from the bundle above.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio380133_track_types, R.array.Audio380133_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If expanding, show the refresh progress.
            if (Audio380133_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // Get the screen rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Id 2 builds the track info dialog and id 3 the progress shown while the info loads; both
     * must match the showDialog and removeDialog calls elsewhere. The dialog only holds
     * trackInfoView, and its contents are set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result = null;
        switch (id) {

		// Dialog that displays audio track info.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            result = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int btnIndex) {
                        // Closing or cancelling clears the flag, so onSaveInstanceState no longer
                        // records the dialog as showing.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

		// Dialog that displays while getting track info.
        case 3:
        	ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling only does something while a task runs. infoTask is cleared so the next
            // showDialog(3) starts a fresh load.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    // Cancel and clear the task.
                    if (infoTask != null) {

                        // Cancel the task.
                        infoTask.cancel(true);

                        // Clear the info task so we will know we're ready to run a new one.
                        infoTask = null;

                        // Clear the pending item.
                        pendingItem = null;

                        // Remove the getting track info progress.
                        removeDialog(3);
                    }

                }
            });
            result = progressDialog;
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    /**
     * refreshMenuItem is captured here so that refresh progress owed from before the menu existed
     * can be shown now. Without a refresh action the item is removed and the reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the share action to the action bar.
        if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {

            // Get the refresh menu item.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If the refresh progress was requested, show the refresh progress.
            if (refreshProgressPending) {
                showRefreshProgress();
            }

        } else {

            // If not using the refresh action, remove it from the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load banner.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * The running info task is cancelled with interruption and the references are dropped. The
     * service was already unbound in onStop.
     */
    @Override
    protected void onDestroy() {

        // Prevent leaks by clearing references.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        // Let our parent do its thing.
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean processed = false;

        // Process click.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        case R.id.refresh:

            // Expand the playlist.
            savePlaylistScroll();
            // savePlaylistScroll ran first so that refreshPlaylistAdapter can restore the position
            // after the expanded playlist arrives.
            expandPlaylist();

			// Send analytics event.
			String action = getAnalyticsEventName();
			String label = getActivityTitleForAnalytics();

            processed = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        case R.id.share:
            String text = "";
            // The service's title is preferred unless it is the no_track text, and the service's
            // current item adds its uri when shareable. Without a service track, the playlist's
            // current item is used instead.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null
                        && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = getNowPlayingText(currentItem);
                }
            }

            // If text was empty...
            if (text.length() == 0) {

                // Use generic "share text" so at least something's there.
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

            }

            // Share the text.
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            // Start the activity that will handle the intent.
            startActivity(sendIntent);
            processed = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;
            break;
        default:
            break;
        }
        boolean result = processed;
        if (!processed) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The position and player state are committed on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and player state.
        savePlaylistScroll();

        retainingInstance = false;
    }

    /**
     * Runs before every showing. For id 2 the sections are filled from the trackInfo fields, and
     * each section is hidden when its text is empty. For id 3 it starts the info task for
     * pendingItem, so each showDialog(3) starts a new load.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    View trackInfoContent = trackInfoView;

                    // Initialize the contents of the Track Info dialog.
                    TextView titleText = (TextView) trackInfoContent.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoContent.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoContent.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoContent.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoContent.findViewById(R.id.album_heading);
                    View albumLine = trackInfoContent.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoContent.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoContent.findViewById(R.id.year_heading);
                    View yearLine = trackInfoContent.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoContent.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoContent.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoContent.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoContent.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoContent.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoContent.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoContent.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to previous position.
                            final ScrollView scrollView = (ScrollView) trackInfoContent.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:

                // If track info is pending...
                AudioItem item = pendingItem;
                // Live streams are queried for Shoutcast metadata, unless the uri equals
                // lastBadHtml; then the dialog opens with LoadResult.empty(). Other items are read
                // as assets or as streams. Each task is kept in infoTask so the progress dialog
                // can cancel it.
                if (item != null) {

                    // If it's a livestream, try to read the Shoutcast metadata.
                    if (item.type.isLiveStream()) {

                        // Only request it if it is different from the last bad result.
                        if (isNewBadHtml(item.uri)) {

                            // Retain the item.
                            pendingItem = item;

                            // Create a listener that will handle the outcome of the metadata request.
                            TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);

                            // Create a task that will get the track info.
                            TrackInfoLoader loader = new TrackInfoLoader(listener);
                            infoTask = loader;

                            // Begin the task.
                            loader.execute(new String[] { item.uri });

                        } else {

                            // Display the track info without metadata.
                            showTrackInfoDialog(item, LoadResult.empty());
                        }
                    } else {

                        // Retain the item.
                        pendingItem = item;

                        // Create a listener that will handle the outcome of the file metadata request.
                        ShowTrackInfoCallback listener = new ShowTrackInfoCallback(this, item);

                        if (item.isAsset()) {

                            // Create a task that will get the track info.
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            infoTask = assetTask;

                            // Begin the task.
                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A
                                // null or empty folder uses the uri alone.
                                String pathname = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(pathname) });

                            } catch (IOException ex) {
                                // An asset that cannot be opened ends the load at once. The
                                // pending state is cleared and the cleanup is posted to the main
                                // thread.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {

                            // Create a task that will get the track info.
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                            infoTask = streamTask;

                            // Begin the task.
                            streamTask.execute(new String[] { item.uri });

                        }
                    }
                } else {

                    // Nothing is pending, so schedule the cleanup on the handler.
                    if (handler != null) {
                        // Posted to the handler rather than run while the dialog is being
                        // prepared.
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved modes. Any repeat mode other than ONE_TRACK
     * and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Select the correct shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem updateItem = submenu.findItem(id);
                if (updateItem != null) {
                    updateItem.setChecked(true);
                }
            }
        }

        // Select the correct repeat mode.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem updateItem = submenu.findItem(id);
                if (updateItem != null) {
                    updateItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from applySoundWithPermission; any other code is passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case 1:
            // setAsSound reads the track from permissionTrackIndex, which applySoundWithPermission
            // stored before asking. Request codes 1, 2 and 3 match the ones it passes. A denied or
            // empty result does nothing, and the pending data is cleared below in every case.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear the permission request data.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed on restart, and the ad is refreshed only in that
     * case too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If expandable, check the status of the playlist and refresh it if necessary.
        if (playlistExpandable) {

            // Refresh the ad.
            AdHelper.refresh();

            // See if the playlist is expanded or saved.
            PlaylistStatus status = Audio380133_PlaylistManager.getStatus(this);
            // EXPANDED runs the expansion again. SAVED reloads the saved file with the one-day
            // limit of 86,400,000 ms. Any other status leaves the playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {

                // Expand the playlist.
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                // Load the playlist, which updates the UI when it finishes.
                loadPlaylistWithMaxAge(86400000L);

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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The track info scroll position is read from the live
     * view only while the dialog shows; otherwise no TrackInfoScrollY entry is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If track info was pending...
        AudioItem item = pendingItem;
        if (item != null) {

            // Retain it.
            outState.putParcelable("GettingTrackInfo", item);
        }

        // Save more state.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View content = trackInfoView;
            View scrollview = content.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action unless a bind is already pending or done. Each of the three
     * local receivers is registered once; onStop unregisters them and nulls the fields so the next
     * onStart registers them again. updatePlayerControls runs last.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read the preferred player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // If the service is not bound...
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a second onStart, or playTrack, does not bind twice
            // before onServiceConnected arrives.
            bindRequested = true;

            // Bind the audio service.
            Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the broadcast receiver so we can receive messages from the
        // service when it is playing.
        if (audioServiceReceiver == null) {

            // Create the intent filter.
            IntentFilter audioIntentFilter =
                    new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the receiver.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Create the ringtone receiver.
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            // Register receiver.
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Create the playlist manager receiver.
            IntentFilter playlistFilter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            // Register the receiver.
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Update player controls to reflect current state.
        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * stops the cache sync task, unbinds and unregisters the receivers. The cached view references
     * are dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {

        // Let our parent do its thing.
        super.onStop();

        // Save the current playlist so we don't have to expand it again later.
        if (playlistExpandable) {
            if (!Audio380133_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // If the task that synchronizes the cache with playlist items exists...
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested or connected. serviceBound and bindRequested are
        // reset together so onStart binds again.
        if (serviceBound || bindRequested) {
            // Unbind from the service.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A background of -1 means no swatch color. The text color goes to applyToolbarTheme either
     * way, and there -1 means the theme's color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);

    }

	@Override
    protected void onUserLeaveHint() {
    }




	// Protected Methods
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }




	// Inner Classes
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Look at the action.
            String action = intent.getAction();

            // If the ringtone was set...
            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED adopt the manager's current playlist
     * with the saved modes and sync the service. Only LOADED saves the playlist again, because the
     * expand request already asked the manager to save. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Determine if the service is playing the current playlist.
                boolean playingEqualsCurrent = true;
                // Decided before playlist is replaced below, because isSameAs has to compare the
                // service's list with the old playlist. A service with no playlist at all still
                // counts as playing the current one. Only a missing service or a different
                // playlist gives false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingEqualsCurrent = false;
                }

                // Get the saved repeat and shuffle modes for the newly loaded playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // If the playlist was loaded...
                Playlist loadedPlaylist = Audio380133_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The saved preferences override whatever modes the loaded playlist carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Bring the audio service in line with the new playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Ensure the shuffle, repeat icons are correct.
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Save the just-loaded playlist.
                    savePlaylist();

                    // If the service was playing the current playlist, give it the new one.
                    if (playingEqualsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                	// Update the player.
                	updatePlayerControls();

                    // If the current playlist is paused, let the time text blink.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the original playlist.
                expandPlaylist();

            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Determine if the service is playing the current playlist.
                boolean playingEqualsCurrent = true;
                // Same test as in the loaded branch, and for the same reason: it has to run before
                // playlist is overwritten.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingEqualsCurrent = false;
                }

                // Get the saved repeat and shuffle modes for the newly expanded playlist.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // Get the expanded playlist.
                Playlist loadedPlaylist = Audio380133_PlaylistManager.getCurrentPlaylist();

                // If the playlist was loaded...
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Bring the audio service in line with the new playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Ensure the shuffle, repeat icons are correct.
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // If the service was playing the current playlist, give it the new one.
                    if (playingEqualsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden whether or not a playlist came back.
                hideRefreshProgress();

            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do once the playlist is saved.

            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380133.PlaylistManager.broadcast.ERROR".equals(action)) {

                String playlistStatusName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    // Stop showing the refresh progress if expanding failed.
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles receipt of Audio Service messages.
     * The Audio Service sends these messages in response to audio events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are dropped unless the service is playing this activity's playlist, so other
         * playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages unless the service is playing the current playlist.
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!playingCurrentPlaylist) {
                return;
            }
            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED".equals(action)) {

                // Get the new state and player type.
                String state = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.STATE");
                // The STATE extra must hold the exact name of a PlaybackState constant.
                // Enum.valueOf below throws on a null or unknown name, and nothing here catches
                // it.
                int playerType = intent.getIntExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);

                // Handle the state change.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {

                // Service is trying to play audio.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetBlinker();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Service is stopped.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetBlinker();

                    // Clear the track title, unless it shows that there is no track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // The title is blanked on stop, but a no_track message is left as it is.
                        setTrackTitleText("");
                    }
                    break;

                // Service is playing audio.
                case Playing:
                    updatePlayerControls();
                    updatePlayPauseButtons(true);
                    resetBlinker();
                    break;

                // Service has paused playing audio.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                // Update the recycler view to show the current playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {

                    // A text that arrives after the service stopped is blanked unless no_track is
                    // already showing. An empty or missing text shows no_track.
                    if ((audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache records in line with the playlist items and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services from the worker thread.
         */
        Audio380133 activity;

        /**
         * Reconciles every playlist item's cache record, checking isCancelled before each item. A
         * saved record stays saved only while caching is enabled and its file exists. A DOWNLOADED
         * record becomes saved, or goes back to NONE if the file is gone. With an audio service, a
         * record for anything but the current item that is PLAYING or STREAMING becomes STOPPED,
         * and the current item takes the service's state. Returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            // Visit all cache records. If any have an incorrect cached state, change it.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {

                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isStorageAvailable();

                if (activity.audioService != null) {

                    // Determine if we're playing the current playlist.
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Get the currently-playing item.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Loop through the playlist and compare each item with its cache record.
                    int playlistCount = activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); ++playlistIndex) {
                        AudioItem item = activity.playlist.getItem(playlistIndex);
                        if (item != null) {
                            String uri = item.uri;

                            // Determine if this item is the currently-playing item.
                            boolean isCurrentItem = item.matches(currentItem);

                            boolean hasCachedItem = activity.cacheService.containsItem(uri);
                            if (hasCachedItem) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {

                                    // Clear the saved flag if the cached file is not available.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setItemSavedFlag(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    // Mark a downloaded file as saved, or reset the record if the file is gone.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemSavedFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // With autoDownload set, a QUEUED item that is remote and not live
                                // is passed to download again. This does not mark the records as
                                // changed.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }

                                // An item that isn't the one being played can't be playing or streaming.
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // Tell the cache service the state of the currently-playing item.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheStatus status;
                                // Streaming versus local playback picks STREAMING or PLAYING, and
                                // a paused service gives PAUSED.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.cacheService;
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        cacheService = activity.cacheService;
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    // When the service is neither playing nor paused, the current
                                    // item's record is left as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.cacheService;
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }

                } else {

                    // Loop through the playlist and compare each item with its cache record.
                    int playlistCount = activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); ++playlistIndex) {
                        AudioItem item = activity.playlist.getItem(playlistIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean hasCachedItem = activity.cacheService.containsItem(uri);
                            if (hasCachedItem) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {

                                    // Clear the saved flag if the cached file is not available.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSavedFlag(uri, false);

                                } else {

                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    // Mark a downloaded file as saved, or reset the record if the file is gone.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemSavedFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Every record that reaches this line changed: either a saved flag
                                // was cleared, or a DOWNLOADED record was updated one way or the
                                // other.
                                changed = true;
                            }
                        }
                    }

                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Refresh the adapter if anything was synchronized.
            Boolean changed = (Boolean)result;
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


}
