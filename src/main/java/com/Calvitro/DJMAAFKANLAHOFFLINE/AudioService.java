package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist. Screens bind to it with the START action and send it the play,
 * pause, stop, next and previous actions; it reports its state in local broadcasts. While a track
 * plays it runs in the foreground with a notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The names are sent in STATE_CHANGED broadcasts and read back with valueOf.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.STOP";
	private static final String ACTION_NEXT = "com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Playlists handed over by the playlist managers, by playlist id. The managers call in from
	 * their worker threads.
	 */
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();
	private static volatile AudioService instance;

	/** The track a pending start plays, see setAutoPlay. */
	public int startIndex;
	private boolean autoPlay;
	private String pendingPlaylistId;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private boolean prepared;
	private AudioItem currentItem;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText;

	/**
	 * A playlist manager loaded a playlist. A start that waits for it plays it now.
	 * @param playlist the loaded playlist
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		playlists.put(playlist.id, playlist);
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.startPending(playlist);
				}
			});
		}
	}

	/**
	 * A playlist manager expanded a playlist, so this one is out of date.
	 * @param playlist the playlist before expansion
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		playlists.remove(playlist.id, playlist);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Set the playlist that play, next and previous act on. It does not start playback. The
	 * playing track goes on playing.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		if (playlist != null && playlist != newPlaylist) {
			playlist.playbackState = PlaybackState.Stopped;
			if (newPlaylist != null && newPlaylist.isSameAs(playlist)) {
				newPlaylist.playbackState = state;
			}
		}
		playlist = newPlaylist;
	}

	/**
	 * Set whether a start waiting for its playlist to load is still wanted. See startIndex.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * @return true if the current track comes over the network
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * @return true if a track is ready, so its position and duration are known
	 */
	public boolean hasTrack() {
		return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/**
	 * @return the title of the current track, or the no-track text
	 */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * @return the duration in milliseconds, -1 if unknown
	 */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/**
	 * @return the playback position in milliseconds, -1 if unknown
	 */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nowPlayingText = getString(R.string.no_track);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A play request for another playlist, sent after a download, needs that playlist
			// first: a loaded copy, or else one loaded now by its playlist manager.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				Playlist loaded = playlists.get(playlistId);
				if (loaded == null) {
					PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
					if (loadIntent != null) {
						pendingPlaylistId = playlistId;
						startIndex = index;
						autoPlay = true;
						try {
							loadIntent.send();
						}
						catch (PendingIntent.CanceledException e) {
							autoPlay = false;
						}
					}
					return START_NOT_STICKY;
				}
				setPlaylist(loaded);
			}
			play(findTrack(index, intent.getStringExtra(EXTRA_TITLE)));
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				playCurrent();
			}
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		releasePlayer();
		if (playlist != null) {
			playlist.playbackState = PlaybackState.Stopped;
		}
		removeNotification();
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A pause that came while preparing leaves the track paused at its start.
		if (state == PlaybackState.Preparing) {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null) {
			playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		}
		if (playlist != null && playlist.getCurrentItem() != null) {
			playCurrent();
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releasePlayer();
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, currentItem.title));
		broadcastManager.sendBroadcast(intent);
		setState(PlaybackState.Stopped);
		removeNotification();
		return true;
	}

	/**
	 * Play the loaded playlist a start was waiting for, unless the start was called off.
	 */
	private void startPending(Playlist loaded) {
		if (autoPlay && loaded.id.equals(pendingPlaylistId)) {
			autoPlay = false;
			pendingPlaylistId = null;
			setPlaylist(loaded);
			play(startIndex);
		}
	}

	/**
	 * Find the track to play: the one at the index, or the one with the title when the track at
	 * the index has another title.
	 */
	private int findTrack(int index, String title) {
		if (playlist != null && title != null) {
			AudioItem item = playlist.getItem(index);
			if (item == null || !title.equals(item.title)) {
				for (int i = 0; i < playlist.size(); i++) {
					if (title.equals(playlist.getItem(i).title)) {
						return i;
					}
				}
			}
		}
		return index;
	}

	/**
	 * Play the track at the index, or the current track, or the first one. The track already
	 * playing goes on; a paused one resumes.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) return;
		if (!playlist.isValidIndex(index)) {
			index = playlist.getCurrentIndex();
		}
		if (!playlist.isValidIndex(index)) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		if (player != null && item.matches(currentItem)) {
			if (state == PlaybackState.Paused) {
				if (prepared) {
					player.start();
					setState(PlaybackState.Playing);
				}
				else {
					setState(PlaybackState.Preparing);
				}
			}
			return;
		}
		playCurrent();
	}

	/**
	 * Start the playlist's current track from its beginning.
	 */
	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) return;
		releasePlayer();
		currentItem = item;
		streaming = !item.isAsset();
		nowPlayingText = item.title;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		try {
			if (item.isAsset()) {
				// Asset tracks are named relative to the playlist folder.
				String filename = item.uri;
				if (playlist.folder != null && !"".equals(playlist.folder)) {
					filename = playlist.folder + "/" + filename;
				}
				AssetFileDescriptor afd = getAssets().openFd(filename);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally {
					afd.close();
				}
			}
			else {
				player.setDataSource(this, Uri.parse(item.uri));
			}
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();
		setState(PlaybackState.Preparing);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (state == PlaybackState.Preparing) {
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		nowPlayingText = getString(R.string.no_track);
		broadcastNowPlayingText();
		setState(PlaybackState.Stopped);
		removeNotification();
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	/**
	 * Change the playback state, tell the screens and update the notification.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcastManager.sendBroadcast(intent);
		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		else if (newState == PlaybackState.Paused) {
			// Paused, the notification stays but can be swiped away.
			stopForeground(false);
			notificationManager.notify(NOTIFICATION_ID, buildNotification());
		}
	}

	private void removeNotification() {
		stopForeground(true);
		// A paused track's notification is no longer the foreground one.
		notificationManager.cancel(NOTIFICATION_ID);
	}

	private void broadcastNowPlayingText() {
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * The notification shows the track; a tap opens the screen that owns the playlist, whose
	 * class name is the playlist id.
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentText(getString(R.string.app_name))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.setOngoing(state != PlaybackState.Paused);
		if (playlist != null && playlist.id != null) {
			Intent intent = new Intent();
			intent.setClassName(this, playlist.id);
			intent.putExtra("fromNotification", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}
}
