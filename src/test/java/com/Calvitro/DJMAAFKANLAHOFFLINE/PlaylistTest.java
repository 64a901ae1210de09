/*
 * Checks Playlist navigation under each repeat and shuffle mode, the loader's save and read round
 * trip, and M3U expansion. The expansion test serves the list over a local HTTP server.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Three ASSET tracks, a.wav to c.wav, titled A to C, with empty descriptions.
	 */
	private static Playlist threeTracks() {
		return new Playlist.PlaylistExpander("id", "title").addTracks(new String[] {"a.wav", "b.wav", "c.wav"},
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"}).build();
	}

	@Test
	public void advanceAndPreviousFollowRepeatModes() {
		Playlist p = threeTracks();
		p.setCurrentIndex(2);
		// With the playlist's default modes, a manual advance from the last index (2) wraps to 0,
		// and previous from 0 wraps back to 2.
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// With repeat OFF, completing the last track leaves no current item instead of wrapping.
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertNull(p.getCurrentItem());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist p = threeTracks();
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(1);
		// Shuffling starts from index 1. Two advances reach the other two tracks, and the third
		// returns to 1, so the set holds all three indices.
		p.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(p.getCurrentIndex());
		for (int i = 0; i < 2; i++) {
			p.advance(Playlist.AdvanceReason.MANUAL);
			played.add(p.getCurrentIndex());
		}
		assertEquals(3, played.size());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void loaderSavesAndReadsThePlaylistFileAndFlagsOtherFiles() throws Exception {
		Playlist p = threeTracks();
		p.folder = "folder";
		new Playlist.PlaylistLoader(p).save(context, "list.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "list.json");
		assertFalse(loader.hasError());
		// The loader's timestamp is expected to equal the saved file's modification time.
		assertEquals(context.getFileStreamPath("list.json").lastModified(), loader.timestamp);
		Playlist read = loader.getPlaylist(context);
		assertTrue(read.containsSameTracks(p));
		assertTrue(read.isSameAs(p));
		assertEquals("folder", read.folder);
		assertEquals("B", read.getItem(1).title);

		// Text that is not JSON must make the loader set its error flag, not throw.
		try (FileOutputStream out = context.openFileOutput("bad.json", 0)) {
			out.write("not json".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
		bad.load(context, "bad.json");
		assertTrue(bad.hasError());
	}

	@Test
	public void expanderTurnsAnM3uEntryIntoItsTracks() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] list = "#EXTM3U\n#EXTINF:120,First song\nsongs/one.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n".getBytes("UTF-8");
		server.createContext("/list.m3u", exchange -> {
			exchange.sendResponseHeaders(200, list.length);
			exchange.getResponseBody().write(list);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist p = new Playlist.PlaylistExpander("id", "title").addTracks(new String[] {"a.wav", base + "/list.m3u"},
					new String[] {"A", "List"}, new String[] {"", ""}, new String[] {"ASSET", "M3U"}).build();
			// The list of three is a.wav plus the two M3U entries. The relative entry
			// songs/one.mp3 is resolved against the list's URL, and its title is the text after
			// the comma in its EXTINF line.
			assertEquals(3, p.size());
			assertEquals(base + "/songs/one.mp3", p.getUri(1));
			assertEquals("First song", p.getItem(1).title);
			assertTrue(p.getItem(1).isCacheable());
			assertTrue(p.getItem(2).type.isLiveStream());

			// No context is registered for missing.m3u, so HttpServer answers 404, and build is
			// expected to return null.
			assertNull(new Playlist.PlaylistExpander("id", "title").addTracks(new String[] {base + "/missing.m3u"},
					new String[] {"M"}, new String[] {""}, new String[] {"M3U"}).build());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void bundledArraysNeedNoExpansion() {
		// The arrays bundled for Audio380126 need no expansion step.
		assertFalse(Playlist.isExpandable(context, R.array.Audio380126_track_types, R.array.Audio380126_track_files));
	}
}
