/*
 * Runs the same expand, save, load and failed-load checks against each of eleven generated
 * playlist-manager services, one test instance per screen number. Each instance builds its own
 * action prefix, class name and file name from its number. Each test works the same way: it starts
 * the manager with an intent, calls host.settle(), then checks the broadcasts Broadcasts recorded
 * and the playlist left in the manager's static field. The field is written before EXPAND and
 * cleared before LOAD, so the value read afterwards can only come from the service.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Each screen's playlist manager, started with the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	private static final String EXTRA = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.";

	@Parameters(name = "Audio{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		// The bounds are inclusive, so this gives eleven screens, from Audio380126 to Audio380136.
		for (int n = 380126; n <= 380136; n++) {
			screens.add(new Object[] {n});
		}
		return screens;
	}

	private final String screen;
	private final String prefix;
	private final String file;
	private Host host;
	private Broadcasts broadcasts;
	private Class<?> manager;

	public PlaylistManagersTest(int number) {
		screen = "Audio" + number;
		// For 380126 this gives the prefix
		// "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380126.PlaylistManager." and the file
		// "Audio380126_playlist.json".
		prefix = "com.Calvitro.DJMAAFKANLAHOFFLINE." + screen + ".PlaylistManager.";
		file = screen + "_playlist.json";
	}

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// A screen number with no matching class makes Class.forName throw, so setUp fails before
		// any test body runs.
		manager = Class.forName("com.Calvitro.DJMAAFKANLAHOFFLINE." + screen + "_PlaylistManager");
		broadcasts = new Broadcasts(host.app, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	private int array(String kind) {
		// getIdentifier returns 0 when there is no array resource with that name, for example
		// "Audio380126_track_files".
		return host.app.getResources().getIdentifier(screen + "_track_" + kind, "array", host.app.getPackageName());
	}

	/** The manager's playlist, which its screen sets before expanding and reads after loading. */
	private Field currentPlaylist() {
		// Only fields declared on the manager class itself are searched. The first static field of
		// type Playlist is returned, and setAccessible lets a private field be read and written.
		for (Field f : manager.getDeclaredFields()) {
			if (f.getType() == Playlist.class && Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				return f;
			}
		}
		throw new AssertionError("no playlist field");
	}

	private void start(String action, Intent intent) {
		// Both the action and the target class are set on the caller's intent, so an extra put on
		// it travels with the request.
		host.app.startService(intent.setAction(prefix + "action." + action).setClass(host.app, manager));
		host.settle();
	}

	@Test
	public void expandSavesThePlaylistFileAndLoadReadsItBack() throws Exception {
		// The playlist is built from the same four arrays that the EXPAND intent names, so the one
		// read back later can be compared with it track by track.
		Playlist built = new Playlist.PlaylistExpander(host.app).addTracks(host.app, array("files"), array("titles"), array("descriptions"), array("types")).build();
		built.id = "com.Calvitro.DJMAAFKANLAHOFFLINE." + screen;
		built.folder = screen + "/folder";
		// The field is static, so the receiver passed to set is null.
		currentPlaylist().set(null, built);

		start("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
				.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertNotNull(broadcasts.last(prefix + "broadcast.PLAYLIST_EXPANDED"));
		assertNotNull(broadcasts.last(prefix + "broadcast.PLAYLIST_SAVED"));
		assertTrue(host.app.getFileStreamPath(file).exists());

		// Clearing the field means a non-null playlist after LOAD must come from the file just
		// written.
		currentPlaylist().set(null, null);
		start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
		Intent loaded = broadcasts.last(prefix + "broadcast.PLAYLIST_LOADED");
		assertNotNull(loaded);
		Playlist read = (Playlist) currentPlaylist().get(null);
		assertEquals(built.id, read.id);
		assertEquals(built.folder, read.folder);
		assertTrue(read.containsSameTracks(built));

		start("SAVE", new Intent().putExtra(EXTRA + "FILENAME", file));
		// Two saves are expected: one from expanding with SAVE_AFTER_EXPANDING set, and one from
		// this SAVE. This relies on broadcasts.received keeping every intent across the whole
		// test.
		assertEquals(2, count(prefix + "broadcast.PLAYLIST_SAVED"));
	}

	@Test
	public void missingStaleOrBrokenFileIsNotLoaded() throws Exception {
		// Nothing has written the file yet in this test, so the load should report NOT_FOUND.
		start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
		assertEquals("NOT_FOUND", broadcasts.last(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		try (FileOutputStream out = host.app.openFileOutput(file, 0)) {
			out.write("{\"tracks\":[]}".getBytes("UTF-8"));
		}
		// The modification time is set two days back (2 × 86,400,000 ms), and the expected status
		// is STALE.
		host.app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
		assertEquals("STALE", broadcasts.last(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// Writing the file again moves its modification time back to now, so this load differs
		// from the stale one by content alone and should give ERROR_LOADING.
		try (FileOutputStream out = host.app.openFileOutput(file, 0)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
		assertEquals("ERROR_LOADING", broadcasts.last(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * Unlike broadcasts.last, this counts every received intent with the action.
	 */
	private int count(String action) {
		int n = 0;
		for (Intent i : broadcasts.received) {
			if (action.equals(i.getAction())) {
				n++;
			}
		}
		return n;
	}
}
