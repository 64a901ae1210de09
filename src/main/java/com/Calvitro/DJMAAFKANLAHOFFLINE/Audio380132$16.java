/*
 * Receives a track-info load result for one item and passes it, with the item, to
 * Audio380132.access$3300; for error codes -3 or -1 the returned html is stored in lastHtml.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380132$16 implements TrackInfoLoader.ResultListener {
  final Audio380132 this$0;
  final AudioItem val$item;
  
  Audio380132$16(Audio380132 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onError(String html, int code) {
    if ((code == -3) || (code == -1))
      this$0.lastHtml = html; 
  }
  
  @Override
  public final void onResult(LoadResult result) {
    Audio380132.access$3300(this$0, val$item, result);
  }
}
