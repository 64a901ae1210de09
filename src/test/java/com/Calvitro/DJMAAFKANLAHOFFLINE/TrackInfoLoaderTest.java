/*
 * Tests TrackInfoLoader against a local HTTP server that serves a status page, and
 * StreamTrackInfoTask against file tags registered with Robolectric's metadata retriever. The test
 * class is itself the listener, so results and error codes land in fields after host.settle()
 * returns.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest implements TrackInfoLoader.ResultListener {
	private HttpServer server;
	private String base;
	private LoadResult result;
	/**
	 * Each onError call overwrites this, so each check reads the code from the most recent load.
	 */
	private int error;
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Loads are given base + "/stream", but only "/7.html" is served. Each success therefore shows
	 * that the loader fetched that page on the same host.
	 */
	private void page(int status, String text) {
		server.createContext("/7.html", exchange -> {
			byte[] body = text.getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	private void load(String url) {
		new TrackInfoLoader(this).execute(url);
		host.settle();
	}

	@Override
	public void onTrackInfoLoaded(LoadResult loaded) {
		result = loaded;
	}

	@Override
	public void onError(String url, int code) {
		error = code;
	}

	@Test
	public void streamStatusPageGivesListenersBitrateAndSong() {
		// The comma fields map in order to current (12), status (1), peak (30), max (100), unique
		// (9) and bitrate (128). The rest, including its commas, becomes the song, with &amp;
		// decoded to &.
		page(200, "<html><body>12,1,30,100,9,128,Artist - Song, Live &amp; Loud</body></html>");
		load(base + "/stream");
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(30, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Artist - Song, Live & Loud", result.getSongTitle());
	}

	@Test
	public void failuresReportTheirErrorCodes() {
		page(200, "<html><body>no status here</body></html>");
		load(base + "/stream");
		// JUnit makes a new instance for each test, so result is still null: no load in this test
		// has succeeded.
		assertNull(result);
		assertEquals(TrackInfoLoader.ERROR_NOT_STATUS_PAGE, error);

		// HttpServer rejects a second context on the same path, so the old one is removed first.
		server.removeContext("/7.html");
		page(404, "missing");
		load(base + "/stream");
		assertEquals(TrackInfoLoader.ERROR_HTTP_STATUS, error);

		// Nothing is expected to answer on port 1, so this load should fail with a connection
		// error.
		load("http://127.0.0.1:1/stream");
		assertEquals(TrackInfoLoader.ERROR_CONNECTION, error);
	}

	@Test
	public void fileTagsAreReadThroughTheMediaFramework() {
		String path = "/sdcard/Music/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		// The one-slot array lets the lambda store the result that the assertions read afterwards.
		TrackInfo[] info = new TrackInfo[1];
		new StreamTrackInfoTask(read -> info[0] = read).execute("file://" + path);
		host.settle();
		assertEquals("Song", info[0].title);
		assertEquals("Artist", info[0].artist);
		// No album was registered, and the expected value is an empty string rather than null.
		assertEquals("", info[0].album);
	}
}
