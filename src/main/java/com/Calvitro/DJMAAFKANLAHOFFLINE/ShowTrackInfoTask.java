/*
 * Shows the same track info dialog as ShowTrackInfoCallback with no lookup: only the item's title
 * and description are filled and every looked-up field is left blank.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class ShowTrackInfoTask
   implements Runnable
{
   private final Audio380133 audio;
   private final AudioItem item;
   
   ShowTrackInfoTask(final Audio380133 audio,
                     final AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   final public void run()
   {
      // Dialog 3 is removed before dialog 2 is shown at the end, as in ShowTrackInfoCallback.
      audio.removeDialog(3);
      audio.getTrackInfoDialog();
      audio.requestAudioLayoutFocus();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.hideProgress();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
