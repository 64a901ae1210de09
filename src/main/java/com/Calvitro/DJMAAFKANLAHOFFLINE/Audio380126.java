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

/**
 * Main list-based audio activity
 */
public class Audio380126 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Dialog ids for showDialog/onCreateDialog. They share a namespace only with other managed
	 * dialogs of this activity.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_GETTINGTRACKINFO = 3;
	/**
	 * Request codes 1-3 serve two purposes: permission request codes, and the ringtone-type cases
	 * in setRingtoneWithPermission. They must stay equal to those case values.
	 */
	private static final int REQ_CODE_SET_RINGTONE = 1;
	private static final int REQ_CODE_SET_NOTIFICATION = 2;
	private static final int REQ_CODE_SET_ALARM = 3;
	/**
	 * Kept apart from 1-3 because it identifies the write-settings activity result, not a
	 * permission request.
	 */
	private static final int REQ_CODE_SET_WRITE_SETTINGS_PERMISSION = 50;
	private static final String PREF_REPEATMODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLEMODE = "PLAYLIST_MODE";
	private static final String PREF_PLAYERSTATE = "playerState";
	private static final String PREF_CURRENTTRACK = "currentTrack";

	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	int appNameId = -1;

	// State Variables
	private boolean cacheServiceBound;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * -1 means no track is waiting for a permission or settings grant.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;            // Toast for showing temporary messages
	/**
	 * 0xDF alpha is 223/255, so the tint is white at about 87% opacity.
	 */
	private int activeTint = 0xDFFFFFFF;         // White
	private int inactiveTint = 0xDFFFFFFF;       // White - may be changed if theme dictates a weaker inactive color
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Context menu options
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// Options menu options
	private boolean shareMenuEnabled = true;

	private String statusText;
	private View trackInfoView;   // The inflated view for the track info dialog
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private final Handler handler = new Handler(); // Handle runnable

	// Playlist
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioCacheApi playlistCallback;

	// Track info
	LoadTrackInfoTask currentTrackInfoTask;
	volatile String lastHtml;
	AudioItem pendingAudioItem;
	private int toolbarColor;
	private int lastRotation = -1;
	/**
	 * Index from the launching intent. -1 means no specific track was requested.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Ringtone type waiting for a grant, or -1 when none.
	 */
	private int pendingRequestCode = -1;

	// UI
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;

	// Broadcast Receivers
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private void setRingtoneWithPermission(int ringtoneType, int index) {
		// The request type and track index are kept in fields because the permission flow finishes
		// in a callback. Every path that ends the flow resets both to -1, which means nothing is
		// pending.
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The permission request code is the pending ringtone type
										// (1, 2 or 3). onRequestPermissionsResult switches on
										// those same values to choose the ringtone kind.
										ActivityCompat.requestPermissions(Audio380126.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										return;
									default:
										// Ignore negative and neutral responses
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed -- simply ask for permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// We have permission, so set the ringtone
			switch (ringtoneType) {
				case REQ_CODE_SET_RINGTONE: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
				case REQ_CODE_SET_NOTIFICATION: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
				case REQ_CODE_SET_ALARM: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager.action.LOAD", null, this, Audio380126_PlaylistManager.class);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380126_playlist.json");
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Show track info in a popup dialog
	 * @param item the track to show info for
	 * @param info the loaded info
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult info) {
		currentTrackInfoTask = null;
		pendingAudioItem = null;
		// Posted to the handler created with the activity, so dialog work runs on that thread
		// whatever thread the loader calls back on.
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTINGTRACKINFO);
				String delim = System.getProperty("line.separator");
				String metadata = "";
				// Both null and the empty result show only the item title, with no stream metadata
				// block.
				if (info != null && info != LoadResult.empty()) {
					// With a song title the heading gains two line breaks. For example, item
					// "Radio" playing "Song" gives "Radio", a blank line, then "Song".
					trackInfoTitle = (info.getSongTitle().length() > 0? item.title + delim + delim + info.getSongTitle() : item.title);
					// A nonzero status is shown as online. The remaining lines format
					// listener counts and bitrate, one per line.
					metadata = getString(info.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + delim +
									getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim +
									getString(R.string.metadata_peak_listeners, info.peakListeners) + delim +
									getString(R.string.metadata_max_listeners, info.maxListeners) + delim +
									getString(R.string.metadata_bitrate, info.bitrate);
				}
				else {
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = metadata;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;  // Scroll to top when showing the dialog
				showingTrackInfo = true;
				showDialog(DIALOG_TRACKINFO);  // Show the dialog with details about this stream
				// The return value is not used here.
				isNewTrackInfo(item.uri);
			}
		});
	}

	/**
	 * Show the tags read from the track's file in the popup dialog
	 * @param item the track to show info for
	 * @param info the tags
	 */
	private void showTrackInfoTags(final AudioItem item, final TrackInfo info) {
		currentTrackInfoTask = null;
		pendingAudioItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTINGTRACKINFO);
				// A file without a title tag shows the track's title from the playlist.
				trackInfoTitle = (info.title.length() > 0? info.title : item.title);
				trackInfoArtist = info.artist;
				trackInfoAlbum = info.album;
				trackInfoYear = info.year;
				trackInfoShoutcast = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;  // Scroll to top when showing the dialog
				showingTrackInfo = true;
				showDialog(DIALOG_TRACKINFO);
			}
		});
	}

	/**
	 * Update the shuffle indicator.
	 * @param shuffleState shuffle mode to show
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleState) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleState) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the shuffle mode
	 * @param mode shuffle mode
	 * @param msg toast to show, null for none
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Only shuffle the service's playlist if it isn't the one shuffled above
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.containsSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// The enum name is stored so that getShuffleMode can read it back with valueOf.
				ed.putString(PREF_SHUFFLEMODE, mode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Update the repeat indicator.
	 * @param mode repeat mode
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the repeat mode
	 * @param mode repeat mode
	 * @param msg toast to show, null for none
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_REPEATMODE, mode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Show Yes/No dialog
	 * @param msg the message to show
	 * @param listener the button click listener
	 * @param cancelListener the cancellation listener
	 */
	private void showChoiceDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Enable/disable the play and pause buttons in sync with the currently playing audio stream.
	 * @param playing indicates that the service is starting or playing a track
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when the service is playing this activity's playlist. Playback of
		// any other list leaves the play button visible.
		boolean show_pause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show_pause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show_pause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Build the "listening to" text for the given audio item.
	 * @return the share text -- never returns null
	 */
	private String describeTrack(AudioItem item) {
		String displayName = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String intro = item.title;
			String author = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasAuthor = author != null && author.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// For example, title "Song", artist "A" and year "1999" with no album gives "Song (A,
			// 1999)". The parentheses appear only when at least one of the three fields is set.
			if (hasAuthor || hasAlbum || hasYear) {
				displayName = intro + " (";
				if (hasAuthor) {
					displayName += author;
					if (hasAlbum) {
						displayName += ", " + album;
					}
					if (hasYear) {
						displayName += ", " + year;
					}
				}
				else if (hasAlbum) {
					displayName += album;
					if (hasYear) {
						displayName += ", " + year;
					}
				}
				else if (hasYear) {
					displayName += year;
				}
				displayName += ")";
			}
			else {
				displayName = intro;
			}
			// Shareable items have their URL appended after a single space.
			if (item.isShareable()) {
				if (displayName.length() > 0) {
					displayName += ' ';
				}
				displayName += item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0) {
			displayName = item.uri;
		}
		return displayName.length() > 0 ? getString(R.string.listening_to, displayName) : displayName;
	}

	/**
	 * Check whether the cached file at the given path exists.
	 * @param path cache path
	 * @return true if the file exists
	 */
	private boolean isCachedFilePresent(String path) {
		// False when the cache service is not bound or the path is null or empty. Otherwise the
		// stored path is mapped through the cache service before the file check.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Check whether the given URL differs from the last one that had bad track info.
	 * @param url the URL to check
	 * @return true if the URL is not null and not the last bad one
	 */
	private boolean isNewTrackInfo(String url) {
		// lastHtml holds the URL of the last stream whose info could not be read. A null URL never
		// counts as new.
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * Display a toast for a short, simple message.
	 * @param msg the message to show
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast is reused, so a new message replaces the text on screen instead of
			// queueing behind the last one.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Apply the toolbar colors to the music controls.
	 */
	private void applyToolbarTheme(int toolbarDarkColor) {
		// -1 means no color was extracted. With no toolbar theme either, activeTint keeps its
		// previous value, which is the initial white.
		if (toolbarDarkColor == -1) {
			// Special case - use toolbar theme if defined
			int toolbar_theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				toolbarDarkColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
				activeTint = toolbarDarkColor;
			}
		}
		else {
			// Use the color found in the image
			activeTint = toolbarDarkColor;
		}
		// The inactive tint defaults to the active one. A toolbar theme replaces it with its
		// secondary text color derived from activeTint.
		inactiveTint = activeTint;
		// Special case - if a toolbar theme is provided, use that color instead
		int toolbar_theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar_theme), activeTint);
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeTint);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeTint);
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null) view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeTint);
	}

	/**
	 * Ask the ringtone service to set the given track as a ringtone.
	 * @param index the index of the item in the list
	 * @param type ringtone type
	 */
	private void setRingtone(int index, int type) {
		// Check to see if the external storage is available
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams have no fixed file to save, so they are refused for every
					// ringtone type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the call ringtone needs a phone radio. Notification and alarm sounds
					// are still allowed on devices without one.
					if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the total time in the playback indicator.
	 * @param timeTotal time to display
	 */
	private void setTimeTotal(String timeTotal) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeTotal);
		}
	}

	/**
	 * Play the specified track.
	 * @param index index of the track in the list
	 */
	private void playTrackAt(int index) {
		// The current index is set even when the adapter or service is missing, so the list
		// highlight follows the tap.
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (adapter != null? (AudioItem)adapter.getItem(index) : null);
		if (item == null || audioService == null) return;
		audioService.setPlaylist(playlist);
		// The track index travels in the intent, so the service's own start index and autoplay are
		// reset to avoid a second start.
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", index);
		startService(intent);
		trackTitleView = null;  // (force findViewById to be called again so we know we have the correct view)
		// When the service is not bound yet, binding triggers onServiceConnected, which refreshes
		// the UI. serviceBinding stops onStart from binding a second time.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updatePlaybackUi();
		}
	}

	/**
	 * Set the current time in the playback indicator.
	 * @param timeCurrent time to display
	 */
	private void setTimeCurrent(String timeCurrent) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeCurrent);
		}
	}

	/**
	 * Get a name to use to identify this event in analytics.
	 * @return audio_event
	 */
	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Get a label for the given ringtone type.
	 * @param type RingtoneManager type (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM)
	 * @return the label for the given ringtone type (ringtone, notification sound, or alarm sound)
	 */
	private String getRingtoneTypeLabel(int type) {
		int resId = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			// Only the three RingtoneManager types are accepted. Any other value throws
			// IllegalArgumentException.
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Get the window title for use by Analytics.
	 * @return the window title to record in analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio380126_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Set title in display
	 * @param title the title to display
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally empty
	}

	/**
	 * Make the RecyclerView match the current playlist
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio380126));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// The list position lives in the activity-private preferences. The repeat and shuffle
		// modes live in the named file from getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int listIndex = 0;
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If autoplay is pending, start playing the selected track (or the first track)
		if (playlist != null && audioService != null) {
			// Autoplay runs only when the service is stopped, or is paused on a different
			// playlist. The request is consumed either way, so it fires at most once.
			if (autoPlayTrack >= 0) {
				// Play the selected track
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				// Play the first track
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Helper to get our shared preferences.
	 * @return shared preferences
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Get the repeat mode for the playlist.
	 * @return repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode rm = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored value must be a RepeatMode constant name. setRepeatMode writes
			// mode.name(), so the two round-trip.
			rm = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEATMODE, Playlist.RepeatMode.OFF.name()));
		}
		// The fallbacks apply only when no preferences object is available.
		if (rm == null) {
			if (playlist != null) {
				rm = playlist.repeatMode;
			}
			else if (audioService != null) {
				rm = audioService.getRepeatMode();
			}
			else {
				rm = Playlist.RepeatMode.OFF;
			}
		}
		return rm;
	}

	/**
	 * Get the shuffle mode for the playlist.
	 * @return shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode sm = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// setShuffleMode writes the enum name under this key, so valueOf reads it back.
			sm = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLEMODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (sm == null) {
			if (playlist != null) {
				sm = playlist.shuffleMode;
			}
			else if (audioService != null) {
				sm = audioService.getShuffleMode();
			}
			else {
				sm = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return sm;
	}

	/**
	 * Save the list position, player state and current track in the activity preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in an empty list, so position 0 is
			// saved instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString(PREF_PLAYERSTATE, playlist.playbackState.name());
						ed.putInt(PREF_CURRENTTRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Check if we are currently playing the current playlist.
	 * @return true if we are playing the current playlist
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Check if we are allowed to write settings.
	 * @return true if we are allowed to write settings
	 */
	private boolean canWriteSettings() {
		// Before Android 6.0, WRITE_SETTINGS is granted at install time, so no runtime check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Check if this is a phone (for example - a Wifi tablet might return false).
	 * @return true if this is a phone
	 */
	private boolean isPhoneAvailable() {
		boolean result = true;
		TelephonyManager t = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone. Only PHONE_TYPE_NONE reports false.
		if (t != null) {
			if (t.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Start the refresh progress bar (or queue it if the menu isn't loaded yet)
	 */
	private void startRefreshAnimation() {
		// When the menu is not inflated yet the start is queued. onCreateOptionsMenu calls this
		// again once refreshMenuItem exists.
		boolean queued = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
		startProgressWhenReady = queued;
	}

	/**
	 * Stop the refresh progress bar (or clear the queued request flag)
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Called when the player is ready (or stopped).
	 */
	private void updatePlaybackUi() {
		// Looked up on every call because onStop drops the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// -1 means the service has no known position, so the bar and the label reset
					// to zero.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					}
					else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						// progressUpdater reposts itself every 1000 ms while the service keeps
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// fromUser filters out the bar's own setProgress calls, so only a drag seeks.
				// Seeking happens only for this playlist, but the time label follows the drag in
				// either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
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
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				// Stops the paused-state blink and leaves the time label visible.
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Ask the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager.action.SAVE", null, this, Audio380126_PlaylistManager.class);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380126_playlist.json");
		// The playlist is handed over before the service starts, so the SAVE action finds it.
		Audio380126_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stop blinking the time indicator.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called when the user clicks on a list item.
	 * @param itemId item clicked
	 */
	@Override
	public final void onItemClick(int itemId) {
		// Negative ids mean no row and are ignored.
		if (itemId < 0) return;
		playTrackAt(itemId);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called when the user long-clicks on a list item.
	 * Set up the context menu options (using menu groups to determine the appropriate action).
	 * @param menu the menu to be displayed
	 * @param itemId ID of item clicked
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
		// Group ids select the action in onContextItemSelected: 1 ringtone, 2 notification, 3
		// alarm, 4 share, 6 track info. The item id carries the row index.
		final int group_custom = 6;
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(group_custom, itemId, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is hidden on devices without a phone radio, matching the check in
			// setRingtone.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode you started it with,
	 * the resultCode it returned, and any additional data from it.
	 * @param requestCode the request code indicating which message this is a result for
	 * @param resultCode either RESULT_OK, or RESULT_CANCELED if the operation failed or was cancelled
	 * @param data the return data from the activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system write-settings screen. The flow resumes only when the grant
		// went through and both pending values are still set. A denial clears them.
		if (requestCode == REQ_CODE_SET_WRITE_SETTINGS_PERMISSION) {
			// We are returning from the Write Settings activity
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Respond to button taps.
	 * @param v the view that was tapped
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play selected track, or first track
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Resumes at the playlist's current index, or at 0 when no playlist is loaded.
					intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", (playlist != null? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// Prev and next go through the service only while it plays this list. Otherwise
				// only the local current index moves and the list redraws.
				if (isPlayingCurrentPlaylist()) {
					// Playing current playlist
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// Not currently playing the current playlist (this will at least adjust the view as needed)
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					// Playing current playlist
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// Not currently playing the current playlist (this will at least adjust the view as needed)
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// If we are in in-order mode, go to shuffle mode;
				// otherwise (in shuffle mode), go to in-order mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Switch to the next repeat mode
				Playlist.RepeatMode rm = getRepeatMode();
				switch (rm) {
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
				break;
		}
	}

	/**
	 * Called when an item in the context menu is selected.
	 * @param item the selected item
	 * @return true if we handled the request
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// -1 is the id of items not added by this activity, so they go straight to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:  // Ringtone
				if (ringtoneEnabled) {
					// On Android 6.0 and up, the system write-settings grant comes before the
					// storage permission. requestWriteSettingsWithPermission resumes the flow from
					// onActivityResult.
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQ_CODE_SET_RINGTONE, itemId);
					} else {
						requestWriteSettingsWithPermission(REQ_CODE_SET_RINGTONE, itemId);
					}
				}
				break;
			case 2:  // Notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQ_CODE_SET_NOTIFICATION, itemId);
					} else {
						requestWriteSettingsWithPermission(REQ_CODE_SET_NOTIFICATION, itemId);
					}
				}
				break;
			case 3:  // Alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQ_CODE_SET_ALARM, itemId);
					} else {
						requestWriteSettingsWithPermission(REQ_CODE_SET_ALARM, itemId);
					}
				}
				break;
			case 4:  // Share
				if (shareEnabled) {
					Intent i = null;
					String msg;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							msg = describeTrack(audioItem);
							// Falls back to naming the app when the description is empty.
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
					}
				}
				break;
			case 6:  // Track info
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						boolean entryIsLive = audioItem.type.isLiveStream();
						pendingAudioItem = audioItem;
						showDialog(DIALOG_GETTINGTRACKINFO);
					}
				}
				break;
			}
			case 11:  // Download
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code. Intents that differ only
						// in extras would otherwise resolve to one PendingIntent and share its
						// extras.
						int autoPlayRequestCode = IdGenerator.next();
						Playlist itemPlaylist = playlist;
						String title = audioItem.title;
						Intent autoPlayIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", itemId);
						autoPlayIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
						if (itemPlaylist != null) {
							autoPlayIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_ID", itemPlaylist.id);
						}
						autoPlayIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_MANAGER_PREFIX", Audio380126_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TITLE", title);
						}
						Intent plm = Audio380126_PlaylistManager.createLoadIntent(this, "Audio380126_playlist.json");
						// The load intent rides along so the playlist can be reloaded before the
						// track index is used to start playback.
						PendingIntent ppi = PendingIntent.getService(this, IdGenerator.next(), plm, 0);
						autoPlayIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_LOAD_INTENT", ppi);
						PendingIntent pi = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
						if (pi != null) {
							// Pass the PendingIntent along so playback can start once the download is done
							if (audioCacheService != null) {
								// With the cache service bound it is called directly. Otherwise
								// the same download is requested through a start intent.
								audioCacheService.enqueueDownload(audioItem.uri, false, true, pi);
							}
							else {
								final Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", true);
								intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:  // Quick download
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						}
						else {
							final Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:  // Cancel Download
			{
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both groups start playback of the chosen row.
			case 14:
			case 15:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:  // Pause selected track
			{
				// Pause and stop act only when the service plays this playlist and the row is
				// the current track.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			}
			case 17:  // Stop selected track
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			}
			case 18:  // Start selected track from beginning
			{
				if (audioService != null && playlist != null) {
					boolean refreshRequest = false;
					// Restarting the playing track seeks to 0. For any other track only its stored
					// progress is reset, so it starts from 0 next time.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						refreshRequest = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						refreshRequest = true;
					}
					if (refreshRequest) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:  // Delete
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							final Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", audioItem.uri);
							startService(intent);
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
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio380126_activity_title);

		// If music controls have been disabled on the layout then drop the include
		ViewStub stub;
		stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id given in its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppId(this);
		}

		boolean fromNotification = false;
		boolean didRotation = false;
		if (savedInstanceState != null) {
			// didRotation becomes true when the track-info dialog or a pending info load was
			// restored.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			didRotation = showingTrackInfo;
			// The key name differs from the field name, and both onCreate and onSaveInstanceState
			// must use the same key.
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			didRotation |= (pendingAudioItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// The first track autoplays only on a fresh launch that did not come from the
		// notification.
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		if (!Audio380126_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist manager service hasn't loaded the playlist yet
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio380126_track_types, R.array.Audio380126_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 loads whatever copy exists. 24*60*60*1000 = 86,400,000 ms, a one-day age limit
				// used only on a clean start.
				long maxAgeMs = 0;  // Just load anything we've got already
				if (!showingTrackInfo && !didRotation) {
					maxAgeMs = 24*60*60*1000;  // If the current copy is newer than this, suppress automatic expansion
				}
				loadPlaylist(maxAgeMs);
			}
			else {
				// Not expandable - build the playlist directly
				Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
				px.folder = "Audio380126/playlist_845055_417767_380126";
				px = px.addTracks(this, R.array.Audio380126_track_files,
								R.array.Audio380126_track_titles,
								R.array.Audio380126_track_descriptions,
								R.array.Audio380126_track_types);
				px.source = Playlist.PlaylistSource.AUTOMATIC;
				px.shuffleMode = getShuffleMode();
				px.repeatMode = getRepeatMode();
				px.id = getClass().getName();
				playlist = px.build();
				refreshAdapter();  // Show the newly built playlist
			}
		}
		else {
			// After recreation these flags come from the saved bundle, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio380126_track_types, R.array.Audio380126_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The playlist may still be expanding
			if (Audio380126_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Allow volume control using volume keys even when nothing is playing
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 selects the toolbar-theme colors until a toolbar color swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarTheme(-1);  // Default initially, but check for toolbar theme
	}

	/**
	 * Called if a custom dialog needs to be created.
	 * @param id id of the dialog to be created
	 * @return the new dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACKINFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i) {
							// Clearing the flag stops onSaveInstanceState from restoring the
							// dialog after it was closed.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_GETTINGTRACKINFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running info task and drops the
						// pending item, so no info dialog follows.
						if (currentTrackInfoTask != null) {
							currentTrackInfoTask.cancel(true);
							currentTrackInfoTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_GETTINGTRACKINFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				return super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Set up the options menu.
	 * @param menu OptionsMenu
	 * @return result of the base class handling
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			// Find the share menu item by ID
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				// Always show the share item as an action
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for expandable playlists. A queued animation start is
		// replayed now that the item is found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// See if we delayed the animation start because the menu wasn't yet loaded
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Show any delayed ads that we're waiting for.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when the activity is about to be destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (currentTrackInfoTask != null) {
			currentTrackInfoTask.cancel(true);
			currentTrackInfoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when an item in the options menu is selected.
	 * @param item the selected item
	 * @return true if we handled the request
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		Playlist.RepeatMode rm;
		Playlist.ShuffleMode sm;
		switch (item.getItemId()) {
			case R.id.share:
				{
					String status = "";
					if (audioService != null && audioService.hasTrack()) {
						String trackDescription = audioService.getNowPlayingText();
						if (trackDescription != null && trackDescription.length() > 0 && !trackDescription.equals(getString(R.string.no_track))) {
							status = getString(R.string.listening_to, trackDescription);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isShareable()) {
							if (status.length() > 0) {
								status += ' ';
							}
							status += audioItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						status = describeTrack(playlist.getCurrentItem());
					}
					if (status.length() == 0) {
						status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
					}
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, status);
					startActivity(i);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				sm = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(sm, null);
				// Returns false so the base class also receives the item.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				sm = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(sm, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					rm = Playlist.RepeatMode.OFF;
					setRepeatMode(rm, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					rm = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(rm, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					rm = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(rm, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
				break;
		}
		// Falls through to the base class only when this switch did not handle the item.
		if (handled) return true;
		if (super.onOptionsItemSelected(item)) return true;
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved every time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Called just before a dialog is shown (every time it's created or shown).
	 * @param id id of the dialog to be shown
	 * @param dialog the dialog to be shown
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACKINFO:
			{
				// The fields are filled only while the dialog is meant to be open and its view has
				// been inflated.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistHeadingLine != null) artistHeadingLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistHeadingLine != null) artistHeadingLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastHeadingLine != null) shoutcastHeadingLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastHeadingLine != null) shoutcastHeadingLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionHeadingLine != null) descriptionHeadingLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// Scrolling is posted so it runs after the new text is laid out.
							// Scrolling earlier would be clamped to the old height.
							if (scrollView != null) scrollView.post(new Runnable() { @Override public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							} });
						}
					}
					else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionHeadingLine != null) descriptionHeadingLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTINGTRACKINFO:
			{
				final AudioItem item = pendingAudioItem;
				// Nothing to load, for example after the cancel listener cleared it. Removal is
				// posted rather than done while the dialog is being prepared.
				if (item == null) {
					// Nothing to load -- just close the progress dialog
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(id);
							}
						});
					}
					break;
				}
				boolean entryIsLive = item.type.isLiveStream();
				// A live stream is fetched again only when its URL differs from the last one that
				// failed. A repeat failure shows the empty result at once.
				if (entryIsLive) {
					if (isNewTrackInfo(item.uri)) {
						pendingAudioItem = item;
						TrackInfoLoader.ResultListener trackInfoHandler = new TrackInfoLoader.ResultListener()
						{
							@Override
							public void onTrackInfoLoaded(final LoadResult info)
							{
								if (info != null) showTrackInfo(item, info);
							}
							@Override
							public void onError(final String url, final int code) {
								if (code == TrackInfoLoader.ERROR_NOT_STATUS_PAGE || code == TrackInfoLoader.ERROR_HTTP_STATUS) lastHtml = url;
								// Open dialog with stream info but show that there are no track details
								showTrackInfo(item, LoadResult.empty());
							}
						};
						TrackInfoLoader trackInfoLoader = new TrackInfoLoader(trackInfoHandler);
						currentTrackInfoTask = trackInfoLoader;
						trackInfoLoader.execute(new String[]{item.uri});
					}
					else {
						// Open dialog with stream info but show that there are no track details
						showTrackInfo(item, LoadResult.empty());
					}
				}
				else {
					pendingAudioItem = item;
					TrackInfoCallback trackInfoHandler = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo info)
						{
							// Show updated metadata in dialog
							if (info != null) showTrackInfoTags(item, info); else didNotLoadTrackInfo(item);
						}
						public void didNotLoadTrackInfo(final AudioItem item) {
							currentTrackInfoTask = null;
							pendingAudioItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(id);  // Removes the progress dialog
									}
								});
							}
						}
					};
					// Assets are read through a file descriptor, with the playlist folder as
					// prefix. For example folder "music" and url "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoHandler);
						currentTrackInfoTask = assetTrackInfoTask;
						try {
							String filename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor. The catch below then shows the info dialog with no track
							// details.
							assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch (IOException e) {
							e.printStackTrace();
							currentTrackInfoTask = null;
							pendingAudioItem = null;
							if (handler != null) handler.post(new Runnable() { @Override public void run() {
								removeDialog(id);  // Removes the progress dialog
								// Show simple stream info without track details
								showTrackInfo(item, LoadResult.empty());
							} });
						}
					}
					else {
						StreamTrackInfoTask streamInfoTask = new StreamTrackInfoTask(trackInfoHandler);
						currentTrackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode in the submenu
		MenuItem shuffleModeParentItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeParentItem != null) {
			SubMenu subMenu = shuffleModeParentItem.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleModeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		// Check the current repeat mode in the submenu
		MenuItem repeatModeParentItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeParentItem != null) {
			SubMenu subMenu = repeatModeParentItem.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode rm = getRepeatMode();
				switch (rm) {
					case OFF:          id = R.id.repeat_mode_off;    break;
					case ONE_TRACK:    id = R.id.repeat_mode_single; break;
					case ALL_TRACKS:   id = R.id.repeat_mode_all;    break;
					default:           id = R.id.repeat_mode_off;    break;
				}
				MenuItem repeatModeItem = subMenu.findItem(id);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when the user makes a choice for a dangerous permission.
	 * @param requestCode request code passed to onRequestPermissions
	 * @param permissions list of permissions requested
	 * @param grantResults PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for each permission
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Each case reads pendingTrackIndex saved by setRingtoneWithPermission. The request code
		// itself picks the ringtone type.
		switch (requestCode) {
			case REQ_CODE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQ_CODE_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQ_CODE_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared on every result, granted or denied, so a later request never reuses a stale
		// track index.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Called when the activity is restarted from the stopped state.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists use the manager. An expanded status expands again, and a saved
		// one reloads with the one-day age limit.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio380126_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);  // If the current copy is newer than this, suppress automatic expansion
			}
		}
	}

	/**
	 * Restore the state (if any) after the activity is recreated.
	 * @param savedInstanceState saved activity state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called when the activity will start interacting with the user.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Remember that the instance is being retained across a configuration change.
	 * @return state to restore
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retain. onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called to retrieve per-instance state from an activity before being killed so the state can be restored later in onCreate or onRestoreInstanceState.
	 * @param outState Bundle in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is stored only when present, so restoring reads null when there was
		// none.
		if (pendingAudioItem != null) outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The live scroll offset is captured here because the field only holds the value
				// from the last show.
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

	/**
	 * Called when the activity becomes visible to the user.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Get the current player type (may have been set while not running)
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding guards against a second bind while the first is still connecting.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent startIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start. onStop unregisters it and sets
		// the field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Called when the activity is no longer visible to the user.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio380126_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind
		if (serviceBound || serviceBinding) {
			// Unbinds when bound or when a bind was requested. Unbinding a connection that was
			// never bound throws.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are looked up again after the next start.
		trackTitleView = null;   // (request lookup again next time)
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Called when the toolbar colors are known.
	 * @param vibrantColor background color for the music controls, -1 for none
	 * @param darkColor color for the music control icons and text
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int darkColor) {
		// -1 means no vibrant color, so the controls keep their background and only the tints
		// change.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(darkColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Run at a regular interval to update progress displays.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					// Stops rescheduling once playback ends. updatePlaybackUi restarts the loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private boolean retainingInstance;

	private BlinkController blinker = new BlinkController(new Runnable() {   // Toggles the current time display on and off
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Each tick flips visibility. blinkOn starts false, so the first tick hides the
				// time.
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	/**
	 * Class for interacting with the Audio service
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// Restores the paused-state blink when reconnecting to a paused session of this
			// playlist.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A service without a playlist is given this one. A matching one is adopted
				// instead, so the activity and the service share one instance and its current
				// index.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSameAs(p)) {
						playlist = p;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(p);
					}
				}
				// Pending autoplay runs here when the playlist was ready before the service
				// connected. The request is then cleared so refreshAdapter does not start it
				// again.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Class for interacting with the audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the cache service, cast the IBinder and get the service instance
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio380126_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			playlistCallback = null;
		}
	};

	/**
	 * Request expansion of the playlist from the playlist manager.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio380126_PlaylistManager.class);
		Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
		px.folder = "Audio380126/playlist_845055_417767_380126";
		px.source = Playlist.PlaylistSource.AUTOMATIC;
		px.shuffleMode = getShuffleMode();
		px.repeatMode = getRepeatMode();
		px.id = getClass().getName();
		Audio380126_PlaylistManager.setCurrentPlaylist(px.build());
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID",         R.array.Audio380126_track_files);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID",        R.array.Audio380126_track_titles);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Audio380126_track_descriptions);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID",   R.array.Audio380126_track_types);
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME", "Audio380126_playlist.json");
		intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Class to handle audio service broadcast messages.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore messages for other playlists
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED".equals(action)) {
				String state_name = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.STATE");
				int type = intent.getIntExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_name);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Playing:
					{
						updatePlaybackUi();  // Update position and duration
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared, unless it already shows the no-track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
									&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Special case - clear the string when the audio stops rather than showing a placeholder
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if (!"com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Class to handle Audio Cache Service broadcast messages
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do
		}
	}

	/**
	 * Class to handle playlist manager broadcast messages.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. True when the service has no playlist, or
				// when its playlist matches the one being replaced.
				boolean playlistIsPlaying = (audioService != null && audioService.getPlaylist() == null) || (audioService != null && audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio380126_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					// Modes come from the preferences, not from the loaded file, so user choices
					// survive a reload.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					playlistSwap(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();  // Rewrite the playlist to local storage in case the data has changed
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored copy exists, so the list is built by expanding it.
				expandPlaylist();
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsPlaying = (audioService != null && audioService.getPlaylist() == null) || (audioService != null && audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio380126_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					playlistSwap(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops even when no playlist was produced.
				stopRefreshAnimation();
			}
			else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusS = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS");
				if (statusS != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusS);
					switch (status) {
						case ERROR_LOADING: /* fall through */
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// Only an expansion error stops the refresh animation. Load and save
							// errors leave the UI unchanged.
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Class to handle broadcast messages from the Set Ringtone Service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Request write settings permission.
	 */
	private void requestWriteSettingsWithPermission(int ringtoneType, int index) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = index;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings page for this app
								// directly.
								intent.setData(Uri.parse("package:" + "com.Calvitro.DJMAAFKANLAHOFFLINE"));
								startActivityForResult(intent, REQ_CODE_SET_WRITE_SETTINGS_PERMISSION);
								return;
							default:
								// Ignore negative and neutral responses
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the current track where possible.
	 * @param newplaylist the loaded playlist
	 */
	private void playlistSwap(Playlist newplaylist) {
		if (audioService != null && newplaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Position is carried over only when the service holds a different playlist that
				// matches the new one. A non-matching service playlist stays untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newplaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the saved index no longer points at the playing item, the item is
					// searched by identity and then by URL. -1 leaves the new list's index as it
					// is.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Find the service's current track in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newplaylist.indexOf(currentItem);
							if (index == -1) {
								index = newplaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newplaylist.isValidIndex(index)) {
						newplaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so the UI keeps showing playing
				// or paused.
				newplaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newplaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Background task that brings the cache states of the playlist items up to date.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio380126 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageReadable = CachePreferences.isCacheEnabled();
				boolean storageWritable = CachePreferences.isStorageAvailable();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Cancellation is checked on each row, so an abandoned sync stops early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.uri;
							boolean isCurrent = trackItem.matches(currentItem);
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A downloaded flag is cleared when storage cannot be read or the
								// file is gone. A DOWNLOADED state without the flag is confirmed
								// or reset to NONE.
								if (cacheItem.saved) {
									if (!(storageReadable && activity.isCachedFilePresent(cacheItem.filePath))) {
										activity.audioCacheService.setItemSavedFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageReadable && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.audioCacheService.setItemSavedFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus state = cacheItem.status;
								// Queued downloads resume only on writable storage, and only for
								// cacheable non-live items.
								if (storageWritable && state == CacheItem.CacheStatus.QUEUED) {
									// Resume queued downloads
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.download(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && (!playingThis || !isCurrent)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current row gets STREAMING, PLAYING or PAUSED. A stopped service
							// leaves it unchanged.
							if (playingThis && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheStatus newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheStatus.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheStatus.PAUSED;
								}
								service.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.uri;
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.saved) {
									if (storageReadable && activity.isCachedFilePresent(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setItemSavedFlag(url, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.audioCacheService.setItemSavedFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}
								}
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
			Boolean changed = (Boolean)result;
			// A cancelled task never refreshes the list. A sync that changed nothing skips the
			// redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
