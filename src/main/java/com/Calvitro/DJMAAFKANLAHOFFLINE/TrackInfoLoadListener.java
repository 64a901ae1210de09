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
      // Only an HTTP error or a page that is no status page records the URL in lastBadHtml. Every
      // other error code is ignored.
      switch (errorCode)
      {
      case TrackInfoLoader.ERROR_HTTP_STATUS:
      case TrackInfoLoader.ERROR_NOT_STATUS_PAGE:
         audio.lastBadHtml = url;
         break;
      }
   }
}
