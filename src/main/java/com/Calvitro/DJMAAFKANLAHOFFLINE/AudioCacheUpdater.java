/*
 * Marks one key as downloaded in a named cache map file on the worker thread and saves that file.
 * It uses the map AudioCacheService has registered under the name, else reads the file, else
 * starts empty, then writes through AudioCacheSaver.write. Success rebroadcasts all request extras
 * under SAVED; failure sends ERROR with only the key.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map file other than the service's current one, and
 * saves that file. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	static final int NOTIFICATION_ID = 0x41554302;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.KEY");
		String path = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PATH");
		AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
		Intent broadcast;
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			if (cacheMap == null) {
				try {
					cacheMap = AudioCacheLoader.read(file);
				} catch (FileNotFoundException e) {
					// A missing file is no error here: the record starts a new map.
					cacheMap = new AudioCacheMap(null);
				}
			}
			// Only the file name is kept; AudioCacheMap.getPath rebuilds the full path under the
			// cache directory.
			cacheMap.setFileName(key, new File(path).getName());
			cacheMap.setCached(key, true);
			// If the map has a status listener, setStatus calls it on this worker thread.
			cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(file, cacheMap);
			broadcast = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtras(intent.getExtras());
		} catch (IOException | IllegalArgumentException e) {
			broadcast = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheUpdater.broadcast.ERROR");
			broadcast.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.KEY", key);
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
