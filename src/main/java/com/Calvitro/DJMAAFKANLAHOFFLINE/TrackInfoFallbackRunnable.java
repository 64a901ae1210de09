/*
 * Fills the Audio380136 track-info fields for one item without any lookup result, then swaps
 * dialog 3 for dialog 2.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio380136 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Audio380136 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoLoading();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        // With no result available, artist, album, year and shoutcast are blanked, so only the
        // item's title and description appear.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
