/*
 * Shows dialog 2 for the captured audio item with only its title and description, after closing
 * dialog 3 and stopping the blinking. Unlike the track-info listener, it starts the spinner before
 * filling the fields.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380128$18
implements Runnable {
    final Audio380128 this$0;
    final AudioItem val$audioItem;

    Audio380128$18(Audio380128 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.startRefreshSpinner();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // Artist, album, year and shoutcast are blanked so that no values from an earlier item
        // remain.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
