package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio380129 audio;
	UnableToGetTrackInfoRunnable(Audio380129 audio){
		this.audio = audio;
	}
	
	@Override
    public final void run() {
		// Dialog 3 is dismissed first, and the activity serves as the toast's context.
		audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
