/*
 * Closes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable
{

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio380130 owner;

  ShowTrackInfoError(Audio380130 audio)
  {
    owner = audio;
  }
}
