/*
 * Forwards a loaded result to the owner's onTrackInfoLoaded for the given item, and on error codes
 * -1 and -3 only, stores the bad HTML on the owner.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class TrackInfoResultListener implements ResultLoader.ResultListener {
  final AudioItem item;
  final Audio380130 owner;

  TrackInfoResultListener(Audio380130 audio, AudioItem audioitem)
  {
    owner = audio;
    item = audioitem;
  }

  @Override
  public final void onError(String badHtml, int errorCode)
  {
    switch (errorCode)
    {
    case -1:
    case -3:
      break;
    default:
      return;
    }
    owner.lastBadHtml = badHtml;
  }

  @Override
  public final void onResult(LoadResult loadResult)
  {
    owner.onTrackInfoLoaded(item, loadResult);
  }
}
