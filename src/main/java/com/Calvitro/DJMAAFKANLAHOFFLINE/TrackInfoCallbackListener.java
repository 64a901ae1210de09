/*
 * Fills the Audio380136 track-info fields for one item when a lookup answers. The title and
 * description always come from the item, and artist, album and year come from trackInfo. Dialog 3
 * is removed and dialog 2 is shown once the views have been updated.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class TrackInfoCallbackListener implements TrackInfoCallback {
    final Audio380136 audio;
    final AudioItem item;

    TrackInfoCallbackListener(final Audio380136 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoLoading();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
