package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio380129 audio;
	UnableToGetTrackInfoRunnable(Audio380129 audio){
		this.audio = audio;
	}
	
	@Override
    public final void run() {
		// The getting-track-info dialog is dismissed first, and the activity serves as the toast's
		// context.
		audio.removeDialog(Audio380129.DIALOG_GETTINGTRACKINFO);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
