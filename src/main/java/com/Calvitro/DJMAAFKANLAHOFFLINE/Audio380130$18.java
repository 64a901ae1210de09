/*
 * Fills the track-info dialog from the item's title and description only, with every other field
 * blank, then closes dialog 3 and shows dialog 2.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class ShowBlankTrackInfo implements Runnable
{

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.resetTrackInfoState();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  final AudioItem item;
  final Audio380130 owner;

  ShowBlankTrackInfo(Audio380130 audio, AudioItem audioitem)
  {
    owner = audio;
    item = audioitem;
  }
}
