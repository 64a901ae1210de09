/*
 * Shows track info for one AudioItem without any looked-up details: it removes dialog 3, takes
 * title and description from the item, blanks artist, album, year and shoutcast, and shows dialog
 * 2. Unlike Audio380132$17, it calls access$5500 before setting the fields.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380132$18 implements Runnable{
  final Audio380132 this$0;
  final AudioItem val$item;
  
  Audio380132$18(Audio380132 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio380132.access$5300(this$0);
    Audio380132.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio380132.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
