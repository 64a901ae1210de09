package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.widget.Toast;

final class Audio380127UnableToGetTrackInfoRunnable implements Runnable {
	final Audio380127 audio;

	Audio380127UnableToGetTrackInfoRunnable( Audio380127 audio ) {
		this.audio = audio;
	}

	@Override
	public final void run() { 
		// The getting-track-info dialog is removed before the long failure toast.
		this.audio.removeDialog( Audio380127.DIALOG_GETTINGTRACKINFO );
		
		Toast.makeText( this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
