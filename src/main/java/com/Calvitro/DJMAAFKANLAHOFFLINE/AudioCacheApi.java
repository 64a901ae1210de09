/*
 * Declares what a bound screen can ask of the audio cache: lookups and updates of a track's cache
 * record (saved flag, status, progress, file path), queuing, starting, cancelling and deleting
 * downloads, and choosing or merging cache map files.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.PendingIntent;

/**
 * The calls a bound screen can make on AudioCacheService.
 */
public interface AudioCacheApi {

	void setCurrentFile(String fileName);

	void mergeCacheFile(String fileName);

	boolean enqueueDownload(String key, boolean overwrite, boolean setAutoplay, PendingIntent autoplayIntent);

	boolean download(String key);

	void cancelDownload(String url);

	boolean deleteCachedFile(String key);

	CacheItem getItem(String key);

	boolean containsItem(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	void setItemSavedFlag(String key, boolean value);

	void setItemStatus(String key, CacheItem.CacheStatus status);

	void setItemProgress(String key, int progress);
}
