/*
 * Handles a track-info lookup for one AudioItem: it removes dialog 3, takes title and description
 * from the item and artist, album and year from the TrackInfo (empty strings when it is null),
 * clears the shoutcast field, sets showingTrackInfo and shows dialog 2.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380132$17 implements TrackInfoCallback{
  final Audio380132 this$0;
  final AudioItem val$item;
  
  Audio380132$17(Audio380132 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Audio380132.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    } 
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio380132.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio380132.access$5500(this$0);
    this$0.showDialog(2);
  }
}
