package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class TrackInfoLoadListener
   implements TrackInfoLoader.ResultListener
{
   private final Audio380133 audio;
   private final AudioItem item;
   
   TrackInfoLoadListener(final Audio380133 audio, final AudioItem selectedAudioItem)
   {
      this.audio = audio;
      this.item = selectedAudioItem;
   }

   @Override
   final public void onTrackInfoLoaded(final LoadResult loadResult)
   {
      audio.showTrackInfoDialog(item, loadResult);
   }

   @Override
   final public void onError(final String url, final int errorCode)
   {
      // Only codes -3 and -1 record the URL in lastBadHtml. Every other error code is ignored.
      switch (errorCode)
      {
      case -3:
      case -1:
         audio.lastBadHtml = url;
         break;
      }
   }
}
