/*
 * Robolectric tests that drive AudioCacheService against a local HTTP server with two paths: a
 * 200000-byte track sent in timed chunks, and an empty HTML page. Each test starts the service
 * with intents built from the package prefix and then waits, through host.waitFor, for a broadcast
 * or a cache state. The tests cover four cases: a download with autoplay and a repeat request,
 * deleting, saving and reloading the cache map, and downloads that are cancelled or refused.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.Calvitro.DJMAAFKANLAHOFFLINE.";
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Only the length matters: the download test compares the saved file's size with it.
	 */
	private final byte[] track = new byte[200000];
	private HttpServer server;
	private String url;
	private Host host;
	private AudioCacheService cache;
	private Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port. The url below reads back the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Giving the full length up front sends a Content-Length of 200000.
			exchange.sendResponseHeaders(200, track.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The body goes out in 200000 / 20000 = 10 writes, 30 ms apart, so a download
				// lasts about 300 ms. That gives the cancel test time to see DOWNLOADING before it
				// ends.
				for (int i = 0; i < track.length; i += 20000) {
					out.write(track, i, 20000);
					out.flush();
					Thread.sleep(30);
				}
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set on the server thread when the sleep is interrupted.
				Thread.currentThread().interrupt();
			}
		});
		server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			// A length of 0 makes the server send a chunked body, here with nothing in it. This is
			// a text/html answer for the refused-download case.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host();
		broadcasts = new Broadcasts(host.app, P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DELETED",
				P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.ALREADY_IN_CACHE");
		cache = host.service(AudioCacheService.class);
		cache.setCurrentFile(CACHE_FILE);
		host.settle();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void start(String action, Intent extras) {
		// The extras intent itself becomes the start intent once its action and target class are
		// set. Actions take the form prefix + "AudioCache.action." + name.
		host.app.startService(extras.setAction(P + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class));
		host.settle();
	}

	@Test
	public void downloadStoresTheFileReportsItCachedAndAutoplays() {
		Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class);
		start("DOWNLOAD", new Intent().putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, 0)));
		// The download runs asynchronously, so the test waits for its DOWNLOADED broadcast before
		// checking the cache.
		assertTrue(host.waitFor(() -> broadcasts.last(P + "AudioCache.broadcast.DOWNLOADED") != null));
		assertTrue(cache.isCached(url));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url).status);
		assertEquals(track.length, new File(cache.getFilePath(url)).length());

		// A second request for a url that is already cached must answer ALREADY_IN_CACHE. It must
		// leave no download notification and the service out of the foreground.
		start("DOWNLOAD", new Intent().putExtra(P + "extra.FROM_URI", url));
		assertNotNull(broadcasts.last(P + "AudioCache.broadcast.ALREADY_IN_CACHE"));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		start("DOWNLOAD", new Intent().putExtra(P + "extra.FROM_URI", url));
		assertTrue(host.waitFor(() -> cache.isCached(url)));
		String path = cache.getFilePath(url);

		// The file path is read before deleting, so the test can check that the file itself is
		// gone.
		start("DELETE", new Intent().putExtra(P + "extra.FROM_URI", url));
		assertTrue(host.waitFor(() -> broadcasts.last(P + "AudioCache.broadcast.DELETED") != null));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void cacheMapSurvivesSaveAndLoad() {
		start("DOWNLOAD", new Intent().putExtra(P + "extra.FROM_URI", url));
		assertTrue(host.waitFor(() -> cache.isCached(url)));
		start("SAVE_CACHE", new Intent().putExtra(P + "extra.FILENAME", CACHE_FILE));
		assertTrue(host.waitFor(() -> broadcasts.last(P + "AudioCache.broadcast.SAVED") != null));

		// Replaces the map registered under CACHE_FILE with null, so the assertions below see what
		// LOAD_CACHE reads back from the file saved above.
		AudioCacheService.registerCacheMap(CACHE_FILE, null);
		start("LOAD_CACHE", new Intent().putExtra(P + "extra.FILENAME", CACHE_FILE));
		assertTrue(host.waitFor(() -> broadcasts.last(P + "AudioCache.broadcast.LOADED") != null));
		assertTrue(AudioCacheService.getCacheMap(CACHE_FILE).isCached(url));
		assertTrue(cache.isCached(url));
	}

	@Test
	public void cancelledAndRefusedDownloadsLeaveNothingCached() {
		// Calls the service directly instead of by intent. The timed chunks keep the transfer
		// running long enough to reach DOWNLOADING and cancel it midway.
		assertTrue(cache.download(url));
		host.settle();
		assertTrue(host.waitFor(() -> cache.getItem(url).status == CacheItem.CacheStatus.DOWNLOADING));
		cache.cancelDownload(url);
		assertTrue(host.waitFor(() -> cache.getItem(url).status == CacheItem.CacheStatus.CANCELLED));
		assertFalse(cache.isCached(url));
		// A cancelled download must leave no partial file at its cache path.
		assertFalse(new File(cache.getFilePath(url)).exists());

		String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
		// The page is served as text/html, not audio, and its download must end in ERROR without
		// being cached.
		start("DOWNLOAD", new Intent().putExtra(P + "extra.FROM_URI", page));
		assertTrue(host.waitFor(() -> cache.getItem(page).status == CacheItem.CacheStatus.ERROR));
		assertFalse(cache.isCached(page));
	}
}
