/*
 * When track info arrives for the captured audio item, this closes dialog 3, stops the blinking,
 * fills Audio380128's track-info fields, refreshes their views, starts the refresh spinner and
 * shows dialog 2.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380128$17
implements TrackInfoListener {
    final Audio380128 this$0;
    final AudioItem val$audioItem;

    Audio380128$17(Audio380128 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null result blanks artist, album and year, so values left over from an earlier item
        // are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        // All fields are assigned before this call, so the views show the new item's values.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.startRefreshSpinner();
        this.this$0.showDialog(2);
    }
}
