/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.widget.Toast;

    final class Audio380135$19 implements Runnable {

        Audio380135$19(Audio380135 _pcl) {
            this.audio = _pcl;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
        }

        final Audio380135 audio;
    }
