package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.os.Environment;

/**
 * Whether the audio cache may be used, read from the external storage state.
 */
public final class CachePreferences {
	private CachePreferences() {
	}

	/**
	 * @return true when storage can be read, so a cached file counts as present
	 */
	public static boolean isCacheEnabled() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * @return true when storage can be written, so queued downloads may run and files be deleted
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
