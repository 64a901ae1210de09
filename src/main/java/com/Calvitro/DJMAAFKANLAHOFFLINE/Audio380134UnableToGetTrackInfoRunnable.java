package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.widget.Toast;

final class Audio380134UnableToGetTrackInfoRunnable implements Runnable {
	 final Audio380134 this$0;
	
	Audio380134UnableToGetTrackInfoRunnable(final Audio380134 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it never stays open after a failure.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
