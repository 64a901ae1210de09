/*
 * Reads the cache map file named in the intent on the worker thread and registers the parsed map
 * with AudioCacheService under that name. It then reports LOADED, FILE_NOT_FOUND or ERROR as the
 * last part of a local broadcast action. The merge-and-delete flag is not acted on here; it is
 * only echoed back for the receiver.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file from the app's files directory, registers the map under the file's
 * name and tells AudioCacheService. The file itself is left alone.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.MERGE_AND_DELETE", false);
		String result;
		try {
			AudioCacheService.registerCacheMap(fileName, read(new AtomicFile(getFileStreamPath(fileName))));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME", fileName);
		broadcast.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * The stream is closed even when parsing throws.
	 */
	static AudioCacheMap read(AtomicFile file) throws IOException {
		FileInputStream in = file.openRead();
		try {
			return AudioCacheMap.read(in);
		} finally {
			in.close();
		}
	}
}
