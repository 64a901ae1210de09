package com.Calvitro.DJMAAFKANLAHOFFLINE;

/**
 * Receives the tags read by AssetTrackInfoTask or StreamTrackInfoTask, on the main thread.
 */
interface TrackInfoCallback
{
	/** @param info the tags, or null when the file could not be read */
	void onTrackInfo(TrackInfo info);
}
