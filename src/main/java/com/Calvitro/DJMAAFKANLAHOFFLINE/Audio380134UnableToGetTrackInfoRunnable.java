package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.widget.Toast;

final class Audio380134UnableToGetTrackInfoRunnable implements Runnable {
	 final Audio380134 audio;
	
	Audio380134UnableToGetTrackInfoRunnable(final Audio380134 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// The getting-track-info dialog is removed before the toast, so it never stays open after a
		// failure.
		this.audio.removeDialog(Audio380134.DIALOG_GETTINGTRACKINFO);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
