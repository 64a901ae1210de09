/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.widget.Toast;

final class Audio380131$19 implements Runnable
{
	final Audio380131 audio;

	Audio380131$19(Audio380131 audio1) {
		audio = audio1;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
