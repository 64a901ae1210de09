/*
 * Callback that receives a cache item's new status under its string key.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
