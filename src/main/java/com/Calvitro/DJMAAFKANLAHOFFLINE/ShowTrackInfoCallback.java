/*
 * Fills the track info fields of the Audio380133 from the item and the looked-up TrackInfo, hides
 * the progress indicator and shows dialog 2.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class ShowTrackInfoCallback
   implements TrackInfoCallback
{
   private final Audio380133 audio;
   private final AudioItem item;
   
   ShowTrackInfoCallback(final Audio380133 audio,
                         final AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   final public void onTrackInfo(final TrackInfo trackInfo)
   {
      // Dialog 3 is removed before dialog 2 is shown at the end.
      audio.removeDialog(3);
      audio.getTrackInfoDialog();
      // Title and description come from the item, so they are filled even when no track info
      // arrived.
      audio.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      }
      else
      {
         // A null result leaves artist, album and year blank.
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.hideProgress();
      audio.showingTrackInfo = true;
      audio.requestAudioLayoutFocus();
      audio.showDialog(2);
   }
}
