/*
 * Drives AudioService directly, without any screen, by sending it start intents that carry an
 * action and a track index, and checks both its getters and the local broadcasts it sends. setUp
 * builds the Audio380126 playlist from its resource arrays, gives it the id and asset folder that
 * screen uses, and hands it to the service before any command, so play has tracks to open. Host
 * delivers each start intent through onStartCommand while settling, and Broadcasts records what
 * the service announces.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.Calvitro.DJMAAFKANLAHOFFLINE.";
	private Host host;
	private AudioService service;
	private Broadcasts broadcasts;
	private Playlist playlist;

	@Before
	public void setUp() {
		host = new Host();
		service = host.service(AudioService.class);
		// Registered before any command, so no state change is missed.
		broadcasts = new Broadcasts(host.app, P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.POSITION_CHANGED", P + "broadcast.ERROR");
		playlist = new Playlist.PlaylistExpander(host.app).addTracks(host.app, R.array.Audio380126_track_files, R.array.Audio380126_track_titles, R.array.Audio380126_track_descriptions, R.array.Audio380126_track_types).build();
		playlist.id = P + "Audio380126";
		// Playback opens files under this asset folder; unplayableTrackBroadcastsAnError points it
		// elsewhere.
		playlist.folder = "Audio380126/playlist_845055_417767_380126";
		service.setPlaylist(playlist);
	}

	private void send(String action, int track) {
		// -1 is passed where the command names no track.
		host.app.startService(new Intent(action, null, host.app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", track));
		host.settle();
	}

	private String state() {
		// Reads the state extra of the newest state broadcast.
		return broadcasts.last(P + "broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE");
	}

	@Test
	public void playPauseNextPreviousSeekAndStopBroadcastEachState() {
		send(service.getPlayAction(), 0);
		assertEquals("Playing", state());
		assertTrue(service.isPlaying());
		assertEquals(playlist.getItem(0), service.getCurrentItem());
		// The duration is what the Host's media framework reports for every file, 3000 ms.
		assertEquals(Host.TRACK_DURATION, service.getDuration());
		assertNotNull(broadcasts.last(P + "broadcast.NOW_PLAYING_TEXT_CHANGED"));

		send(service.getPauseAction(), -1);
		assertEquals("Paused", state());
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 0);
		assertEquals("Playing", state());

		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		send(service.getPrevAction(), -1);
		assertEquals(playlist.getItem(0), service.getCurrentItem());

		service.seekTo(1500);
		host.settle();
		// Allows 100 ms for time passing while settling.
		assertTrue(service.getPosition() >= 1500 && service.getPosition() < 1600);

		send(service.getStopAction(), -1);
		assertEquals("Stopped", state());
		assertTrue(service.isStopped());
	}

	@Test
	public void finishedTrackMovesOnUnderRepeatMode() {
		send(service.getPlayAction(), 1);
		// 3100 ms passes the 3000 ms end of track 1; with no repeat mode set, the service stops
		// there.
		host.advance(Host.TRACK_DURATION + 100);
		assertEquals("Stopped", state());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 1);
		host.advance(Host.TRACK_DURATION + 100);
		// Under ALL_TRACKS the end of track 1 continues at item 0 instead of stopping.
		assertEquals(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Under ONE_TRACK item 0 starts over when it ends.
		host.advance(Host.TRACK_DURATION + 100);
		assertEquals(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void notificationWhilePlayingReopensTheOwnerScreen() {
		send(service.getPlayAction(), 0);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		Intent tap = shadowOf(all.get(0).contentIntent).getSavedIntent();
		// The tap targets the screen named by the playlist's id and carries a flag marking the
		// launch as coming from the notification.
		assertEquals(P + "Audio380126", tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void unplayableTrackBroadcastsAnError() {
		// No asset exists under this folder, so opening track 0 fails.
		playlist.folder = "no/such/folder";
		send(service.getPlayAction(), 0);
		assertNotNull(broadcasts.last(P + "broadcast.ERROR"));
		assertEquals("Stopped", state());
	}
}
