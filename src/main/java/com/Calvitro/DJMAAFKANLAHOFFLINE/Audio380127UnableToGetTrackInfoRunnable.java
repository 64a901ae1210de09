package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.widget.Toast;

final class Audio380127UnableToGetTrackInfoRunnable implements Runnable {
	final Audio380127 audio;

	Audio380127UnableToGetTrackInfoRunnable( Audio380127 audio ) {
		this.audio = audio;
	}

	@Override
	public final void run() { 
		// Dialog 3 is removed before the long failure toast.
		this.audio.removeDialog( 3 );
		
		Toast.makeText( this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
