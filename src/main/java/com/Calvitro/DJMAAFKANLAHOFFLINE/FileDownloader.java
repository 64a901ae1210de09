/*
 * Downloads requested URLs one at a time on a single worker thread, writing each to the path named
 * in the request, and reports every stage through local broadcasts that copy the request's extras.
 * onStartCommand either queues a Download or, for a CANCEL action, flags the matching downloads.
 * fetch checks the HTTP status and content type, streams into the file with throttled progress
 * reports, and deletes the file on cancel or I/O failure. The list of downloads is changed only on
 * the main thread, and the service stops itself once that list is empty.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URL at a time into the file AudioCacheService names, on a worker thread. Every
 * broadcast carries the request's extras, so the service finds its cache file name and autoplay
 * intent in them. A CANCEL request stops the downloads of its URL.
 */
public class FileDownloader extends Service {

	private static final String PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

	private class Download implements Runnable {
		final Intent request;
		final String url;
		/**
		 * Volatile because onStartCommand sets it on the main thread while fetch polls it on the
		 * worker thread between reads.
		 */
		volatile boolean cancelled;

		Download(Intent request) {
			this.request = request;
			url = request.getStringExtra(EXTRA_FROM_URI);
		}

		@Override
		public void run() {
			// A download cancelled while still queued behind another one never opens a connection.
			if (cancelled) {
				broadcast("CANCELLED", request);
			} else {
				fetch(this);
			}
			// Removal is posted to the main thread, where onStartCommand also walks the list, so
			// the ArrayList is never touched from two threads.
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloads.remove(Download.this);
					if (downloads.isEmpty()) {
						// Runs on the main thread after any start that arrived first, so a
						// download queued meanwhile keeps the list non-empty and the service
						// alive.
						stopSelf(lastStartId);
					}
				}
			});
		}
	}

	private final List<Download> downloads = new ArrayList<>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int lastStartId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			boolean found = false;
			for (Download download : downloads) {
				// Every queued download with this URL is flagged, not only the first, since the
				// same URL can be requested more than once.
				if (download.url.equals(url)) {
					download.cancelled = true;
					found = true;
				}
			}
			// A download queued in a loaded cache file has nothing running here; it is
			// reported cancelled at once.
			if (!found) {
				broadcast("CANCELLED", intent);
			}
		} else {
			Download download = new Download(intent);
			downloads.add(download);
			executor.execute(download);
		}
		// Reached with an empty list only after a cancel that matched nothing, so the service
		// stops at once.
		if (downloads.isEmpty()) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Interrupts the worker and drops downloads still queued, which then send no broadcast.
		executor.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void fetch(Download download) {
		Intent request = download.request;
		String path = request.getStringExtra(PREFIX + "extra.TO_PATH");
		File file = new File(path);
		HttpURLConnection connection = null;
		try {
			broadcast("DOWNLOADING", request);
			connection = (HttpURLConnection) new URL(download.url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any status outside 200 to 299, for example 404, ends the download before the file is
			// opened.
			if (code < 200 || code >= 300) {
				error(request, "HTTP " + code + " " + download.url);
				return;
			}
			String type = connection.getContentType();
			if (type != null) {
				// Each prefix is compared with the lower-cased type, so a prefix "text/html"
				// matches "text/html; charset=UTF-8". The request must carry this list whenever
				// the server sends a type.
				for (String mimeType : request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES")) {
					if (type.toLowerCase(Locale.US).startsWith(mimeType)) {
						error(request, type + " " + download.url);
						return;
					}
				}
			}
			long total = connection.getContentLength();
			// An unknown length arrives as -1 and is reported as a total of 0.
			if (total < 0) {
				total = 0;
			}
			long progress = 0;
			long lastReport = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16384];
				int count;
				while (!download.cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progress += count;
					long now = System.currentTimeMillis();
					// Progress goes out at most once per 500 ms; lastReport starts at 0, so the
					// first chunk always reports.
					if (now - lastReport >= 500) {
						lastReport = now;
						Intent intent = new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS");
						intent.putExtras(request.getExtras());
						intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
						intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						send(intent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// The partial file is removed so that a cancelled download leaves no truncated file
			// behind.
			if (download.cancelled) {
				file.delete();
				broadcast("CANCELLED", request);
			} else {
				broadcast("DOWNLOADED", request);
			}
		} catch (IOException e) {
			// Also removes a partly written file after a read or write failure.
			file.delete();
			error(request, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void error(Intent request, String message) {
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast.ERROR");
		intent.putExtras(request.getExtras());
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		send(intent);
	}

	private void broadcast(String name, Intent request) {
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
		intent.putExtras(request.getExtras());
		send(intent);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
