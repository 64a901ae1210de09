/*
 * Runnable that runs the same display steps as the track-info listener, but with no track info:
 * only the title and description come from the item, and the other fields are blank.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

    final class Audio380135$18 implements Runnable {

        Audio380135$18(Audio380135 _pcl, AudioItem chan) {
            this.audio = _pcl;
            this.item = chan;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio380135.access$5300(audio);
            Audio380135.access$5500(audio);
            audio.trackInfoTitle = item.title;
            // Blanked explicitly so fields from an earlier track never carry over.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio380135.access$5100(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        final Audio380135 audio;
        final AudioItem item;
    }
