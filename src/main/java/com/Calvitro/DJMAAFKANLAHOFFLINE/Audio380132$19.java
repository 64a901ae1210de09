/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.widget.Toast;

final class Audio380132$19 implements Runnable{
  final Audio380132 this$0;
  
  Audio380132$19(Audio380132 activity) {
    this$0 = activity;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
