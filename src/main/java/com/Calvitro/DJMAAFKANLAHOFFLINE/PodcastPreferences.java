package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.content.Context;

/**
 * Podcast settings.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * @return the player type; the app has no podcast settings screen, so episodes are streamed
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
