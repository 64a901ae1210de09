/*
 * When track info arrives, closes dialog 3, fills the owner's track-info fields from the item and
 * from trackInfo, refreshes the views, and shows dialog 2.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class TrackInfoReadyListener implements TrackInfoCallback
{

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.resetTrackInfoState();
    owner.trackInfoTitle = item.title;
    // A null trackInfo still opens the dialog, with empty artist, album and year.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }

  final AudioItem item;
  final Audio380130 owner;

  TrackInfoReadyListener(Audio380130 audio, AudioItem audioitem)
  {
    owner = audio;
    item = audioitem;
  }
}
