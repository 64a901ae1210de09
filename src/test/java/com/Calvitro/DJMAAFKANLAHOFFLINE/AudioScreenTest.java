/*
 * Runs every test once for each audio screen class present in the build, reaching it as a user
 * does: a fresh Host launches the home screen, taps the row carrying the screen's title, and the
 * test then drives that screen's buttons, rows, menus and dialogs. Playback state is read back
 * from the one AudioService instance the Host creates and binds for the app, so each screen's
 * actions are checked against the service and not only against its views. Track titles come from
 * the screen's own string-array resource. The screen's first track is expected to play as soon as
 * it opens.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of each audio screen, opened from the home screen as a user does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Probes each class name from Audio380126 through Audio380136 and keeps only those that
		// load, so the runner makes one set of tests per screen present and skips absent numbers
		// instead of failing.
		List<Object[]> screens = new ArrayList<>();
		for (int n = 380126; n <= 380136; n++) {
			try {
				Class.forName("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio" + n);
				screens.add(new Object[] {"Audio" + n});
			} catch (ClassNotFoundException e) {
				// Not built
			}
		}
		return screens;
	}

	/** The screens whose track-info dialog shows a file's tags; the others keep them hidden by design. */
	private static final List<String> SHOWS_TAGS = Arrays.asList("Audio380126", "Audio380127", "Audio380128", "Audio380129", "Audio380132", "Audio380133", "Audio380134", "Audio380136");

	/**
	 * The screen's simple class name; every resource lookup prefixes it, for example
	 * "Audio380126_track_titles".
	 */
	private final String screen;
	private Host host;
	private Activity activity;
	private AudioService service;
	private String[] titles;

	public AudioScreenTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void open() {
		host = new Host();
		// Returns the instance the Host already created and bound, not a new one, so this field
		// sees what the screens ask the service to do.
		service = host.service(AudioService.class);
		int titlesRes = host.app.getResources().getIdentifier(screen + "_track_titles", "array", host.app.getPackageName());
		// Titles in resource order; index 0 is the track the screen starts with, and index n
		// matches list row n.
		titles = host.app.getResources().getStringArray(titlesRes);
		activity = open(host.launch(), screen);
	}

	/** Opens a screen from the home screen by its title, as a user does. */
	private Activity open(Activity home, String name) {
		String title = host.app.getString(host.app.getResources().getIdentifier(name + "_activity_title", "string", host.app.getPackageName()));
		ListView list = (ListView) host.list(home);
		// Left at -1 when no row's text equals the title; a later match overwrites an earlier one.
		int row = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(String.valueOf(list.getItemAtPosition(i)))) {
				row = i;
			}
		}
		host.clickRow(home, row);
		// Fails at once if the tap opened another activity or none, before any test touches the
		// wrong screen.
		assertEquals(name, host.current().getClass().getSimpleName());
		return host.current();
	}

	private View view(String id) {
		return activity.findViewById(host.id(id));
	}

	private String text(String id) {
		return String.valueOf(((TextView) view(id)).getText());
	}

	private void click(String id) {
		view(id).performClick();
		// settle runs the looper and any service start or activity the click caused, so assertions
		// see its effects.
		host.settle();
	}

	private String rowTitle(int n) {
		// Goes through Host.row, so a RecyclerView is scrolled until row n has a bound view.
		return String.valueOf(((TextView) host.row(activity, n).findViewById(host.id("row_title"))).getText());
	}

	@Test
	public void opensWithItsTracksAndPlaysTheFirst() {
		assertEquals(host.app.getString(host.app.getResources().getIdentifier(screen + "_activity_title", "string", host.app.getPackageName())),
				String.valueOf(activity.getTitle()));
		assertEquals(titles.length, ((RecyclerView) host.list(activity)).getAdapter().getItemCount());
		assertEquals(titles[1], rowTitle(1));
		// Opening the screen alone, with no tap, starts the first track.
		assertTrue(service.isPlaying());
		assertEquals(titles[0], service.getCurrentItem().title);
		assertTrue(text("track_title").contains(titles[0]));
	}

	@Test
	public void tappedTrackPlays() {
		host.clickRow(activity, 1);
		assertTrue(service.isPlaying());
		assertEquals(titles[1], service.getCurrentItem().title);
		assertTrue(text("track_title").contains(titles[1]));
	}

	@Test
	public void reopenedScreenLeavesThePlayingTrackAlone() {
		host.clickRow(activity, 1);
		// Going back and tapping the screen's row again must not restart at track 0: the service
		// keeps playing titles[1].
		activity = open(host.back(), screen);
		assertTrue(service.isPlaying());
		assertEquals(titles[1], service.getCurrentItem().title);
	}

	@Test
	public void pausePlayNextPreviousAndStop() {
		click("pause");
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, view("play").getVisibility());
		assertEquals(View.GONE, view("pause").getVisibility());
		// Visibility before the wait; after 600 ms on the main looper it must have flipped.
		int before = view("time_current").getVisibility();
		host.advance(600);
		assertTrue("the time blinks while paused", view("time_current").getVisibility() != before);

		click("play");
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, view("pause").getVisibility());
		// Pressing play ends the blinking with the time shown.
		assertEquals(View.VISIBLE, view("time_current").getVisibility());

		click("next");
		assertEquals(titles[1], service.getCurrentItem().title);
		// prev from index 1 lands on index 0.
		click("prev");
		assertEquals(titles[0], service.getCurrentItem().title);

		// Stop is an options menu item, not a button, so it is clicked through the activity shadow
		// and settled by hand.
		shadowOf(activity).clickMenuItem(host.id("stop"));
		host.settle();
		assertTrue(service.isStopped());
	}

	@Test
	public void seekBarAndTimesFollowPlaybackAndSeek() {
		// 1100 ms of playback shows "0:01"; the total is TRACK_DURATION, 3000 ms, shown as "0:03".
		host.advance(1100);
		assertEquals("0:01", text("time_current"));
		assertEquals("0:03", text("time_total"));
		SeekBar bar = (SeekBar) view("seekbar");
		assertEquals(Host.TRACK_DURATION, bar.getMax());
		// Calls the listener with fromUser true, as a drag would; the position check allows up to
		// 100 ms past 2000 for time that passes while settling.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		host.settle();
		assertTrue(service.getPosition() >= 2000 && service.getPosition() < 2100);
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenuAreKept() {
		// The first shuffle tap turns shuffle on; the repeat button then steps from one track to
		// all tracks, each step announced by a toast.
		click("indicator_shuffle");
		assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click("indicator_repeat");
		assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click("indicator_repeat");
		assertEquals(host.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

		// After the activity is recreated, the modes are read from the service, which kept them.
		activity = host.rotate();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// The menu items set each mode directly, back to sequential and off.
		shadowOf(activity).clickMenuItem(host.id("shuffle_mode_off"));
		shadowOf(activity).clickMenuItem(host.id("repeat_mode_off"));
		host.settle();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void shuffleAndRepeatCarryToAnotherScreen() {
		click("indicator_shuffle");
		click("indicator_repeat");
		// Opens a screen other than the one under test: Audio380127 when testing Audio380126,
		// Audio380126 otherwise.
		activity = open(host.back(), "Audio380126".equals(screen) ? "Audio380127" : "Audio380126");
		// The taps here start from the carried state: shuffle on becomes off, and repeat one track
		// becomes all songs.
		click("indicator_shuffle");
		assertEquals(host.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		click("indicator_repeat");
		assertEquals(host.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoDialogShowsTitleTagsAndDescriptionAcrossRotation() throws Exception {
		String[] files = host.app.getResources().getStringArray(host.app.getResources().getIdentifier(screen + "_track_files", "array", host.app.getPackageName()));
		// The asset path joins the screen name, a folder ending in the screen's number
		// (substring(5) drops "Audio", so Audio380128 gives 380128) and the file of track 1;
		// tagAsset makes the media framework report these tags for exactly that file.
		host.tagAsset(screen + "/playlist_845055_417767_" + screen.substring(5) + "/" + files[1], "", "The Artist", "The Album", "2019");
		host.contextItem(activity, 1, host.app.getString(R.string.audio_context_menu_track_info));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(titles[1], String.valueOf(((TextView) dialog.findViewById(host.id("title_text"))).getText()));
		TextView artist = dialog.findViewById(host.id("artist_text"));
		// Screens outside SHOWS_TAGS must show an empty, hidden artist field even though the file
		// has tags.
		assertEquals(SHOWS_TAGS.contains(screen) ? "The Artist" : "", String.valueOf(artist.getText()));
		assertEquals(SHOWS_TAGS.contains(screen), artist.isShown());

		activity = host.rotate();
		Dialog again = ShadowDialog.getLatestDialog();
		// Rotation shows a new dialog instance that still holds track 1's title, so the dialog is
		// rebuilt after recreation rather than lost.
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());
		assertEquals(titles[1], String.valueOf(((TextView) again.findViewById(host.id("title_text"))).getText()));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when building the stream
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] page = "<html><body>7,1,20,50,6,128,Live Song</body></html>".getBytes("ISO-8859-1");
		// The server answers only this path, so the title and status asserted below must come from
		// this page; the test expects "Live Song" as the title and 128 as the bitrate.
		server.createContext("/7.html", exchange -> {
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			// The live item is appended to the playlist's private list by reflection, then the
			// adapter is told so that a row for it is bound.
			List<AudioItem> items = ReflectionHelpers.getField(service.getPlaylist(), "items");
			items.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
					"Radio", "On air", AudioItem.TrackType.LIVE_STREAM));
			((RecyclerView) host.list(activity)).getAdapter().notifyDataSetChanged();
			host.settle();
			// The appended item sits right after the bundled tracks, at index titles.length.
			host.contextItem(activity, titles.length, host.app.getString(R.string.audio_context_menu_track_info));
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(String.valueOf(((TextView) dialog.findViewById(host.id("title_text"))).getText()).contains("Live Song"));
			String status = String.valueOf(((TextView) dialog.findViewById(host.id("shoutcast_text"))).getText());
			assertTrue(status, status.contains(host.app.getString(R.string.metadata_status_online)));
			assertTrue(status, status.contains(host.app.getString(R.string.metadata_bitrate, 128)));
		} finally {
			// Stopped in finally so that a failed assertion does not leave the port bound.
			server.stop(0);
		}
	}

	@Test
	public void setAsAlarmGoesThroughWriteSettingsAndStoragePermission() {
		// Mounted storage and an errored write-settings mode make the app ask for the system
		// settings screen first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.writeSettings(AppOpsManager.MODE_ERRORED);
		host.contextItem(activity, 0, host.app.getString(R.string.audio_context_menu_alarm_sound));
		// The dialog's yes button sends the user to the system screen, which settle records in
		// host.outside because it belongs to another package.
		host.clickDialogText(host.app.getString(android.R.string.yes));
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());

		// The first allow grants write settings and returns RESULT_OK; the app then asks for
		// storage, the second allow grants it, and after that the alarm ringtone is set.
		host.allow(activity);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		host.allow(activity);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void shareSendsTheTrackAndTheNowPlayingText() {
		// Sharing from a row sends that row's title; the share menu item below sends the
		// now-playing text, still track 0.
		host.contextItem(activity, 1, host.app.getString(R.string.audio_context_menu_share));
		Intent row = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_SEND, row.getAction());
		assertTrue(row.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));

		shadowOf(activity).clickMenuItem(host.id("share"));
		host.settle();
		Intent menu = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_SEND, menu.getAction());
		assertTrue(menu.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
	}

	@Test
	public void notificationReturnsWithoutRestartingPlayback() {
		// Lets 1000 ms play, so a position reset to zero would show.
		host.advance(1000);
		int position = service.getPosition();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		host.back();
		// Leaves the screen and starts the notification's saved intent as the system would on a
		// tap; the same screen must reappear with track 0 still playing and its position not moved
		// back.
		host.start(shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent());
		assertEquals(screen, host.current().getClass().getSimpleName());
		assertEquals(titles[0], service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() >= position);
	}

	@Test
	public void upLeadsBackToTheHomeScreen() {
		// android.R.id.home is the up arrow; afterwards the stack must hold only the home screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		host.settle();
		assertSame(HomeActivity.class, host.current().getClass());
		assertFalse(host.stack.size() > 1);
	}
}
