/*
 * Writes the cache map that AudioCacheService has registered under the intent's file name to that
 * file, on the worker thread. It reports SAVED or ERROR as the end of a local broadcast action.
 * The write goes through AtomicFile, and both write and the work notification are also used by
 * AudioCacheUpdater.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file in the app's files directory.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	static final int NOTIFICATION_ID = 0x41554301;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on each start before the intent is queued, so the service is in the foreground
		// before its work begins.
		startForeground(NOTIFICATION_ID, workNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The notification a cache worker shows while it runs in the foreground.
	 */
	static Notification workNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME");
		// Starts as ERROR, so a failed write is only reported through the broadcast action; the
		// exception itself is dropped.
		String result = "ERROR";
		try {
			write(new AtomicFile(getFileStreamPath(fileName)), AudioCacheService.getCacheMap(fileName));
			result = "SAVED";
		} catch (IOException e) {
		}
		Intent broadcast = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static void write(AtomicFile file, AudioCacheMap cacheMap) throws IOException {
		FileOutputStream out = file.startWrite();
		try {
			cacheMap.write(out);
			file.finishWrite(out);
		} catch (IOException e) {
			// Discards the partly written file so the last committed copy stays, then rethrows so
			// the caller reports the failure.
			file.failWrite(out);
			throw e;
		}
	}
}
