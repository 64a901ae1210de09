/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.widget.Toast;

final class TrackInfoErrorTask
   implements Runnable
{
   private final Audio380133 audio;
   
   TrackInfoErrorTask(final Audio380133 audio)
   {
      this.audio = audio;
   }

   @Override
   final public void run()
   {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
