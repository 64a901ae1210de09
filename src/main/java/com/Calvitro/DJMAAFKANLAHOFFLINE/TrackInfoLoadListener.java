package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class TrackInfoLoadListener
   implements ResultLoader.ResultListener
{
   private final Audio380133 audio;
   private final AudioItem item;
   
   TrackInfoLoadListener(final Audio380133 audio, final AudioItem selectedAudioItem)
   {
      this.audio = audio;
      this.item = selectedAudioItem;
   }

   @Override
   final public void onResult(final LoadResult loadResult)
   {
      audio.displayTrackInfoResult(item, loadResult);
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
