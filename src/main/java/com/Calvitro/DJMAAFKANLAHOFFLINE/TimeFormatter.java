package com.Calvitro.DJMAAFKANLAHOFFLINE;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * @param millis a position or duration in milliseconds
	 * @return m:ss, or h:mm:ss from one hour up
	 */
	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
