/*
 * Removes dialog 3 from the Audio380136 instance and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio380136 audio;

    TrackInfoErrorRunnable(final Audio380136 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
