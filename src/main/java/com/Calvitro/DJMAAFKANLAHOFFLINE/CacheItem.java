package com.Calvitro.DJMAAFKANLAHOFFLINE;

/**
 * One entry of an AudioCacheMap, keyed there by the track's URL. filePath is the bare name of the
 * cached file inside the cache directory.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public boolean saved;
	public CacheStatus status = CacheStatus.NONE;
	public String filePath = "";
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
