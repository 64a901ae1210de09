/*
 * Applies track info for one AudioItem to an Audio380135: it removes dialog 3, fills the trackInfo
 * fields from the item and the result, and then shows dialog 2.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

    final class Audio380135$17 implements TrackInfoListener {

        Audio380135$17(Audio380135 _pcl, AudioItem chan) {
            this.audio = _pcl;
            this.item = chan;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(3);
            Audio380135.access$5300(audio);
            audio.trackInfoTitle = item.title;
            // A null result blanks artist, album and year, so values from an earlier track never
            // show.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // The Shoutcast field is cleared on both paths; the title and description always come
            // from the item.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio380135.access$5100(audio);
            audio.showingTrackInfo = true;
            Audio380135.access$5500(audio);
            audio.showDialog(2);
        }

        final Audio380135 audio;
        final AudioItem item;
    }
