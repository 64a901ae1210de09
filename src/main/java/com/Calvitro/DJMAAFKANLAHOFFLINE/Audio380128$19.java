/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.widget.Toast;

final class Audio380128$19
implements Runnable {
    final Audio380128 this$0;

    Audio380128$19(Audio380128 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
