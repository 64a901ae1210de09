/*
 * Receives the result of a metadata fetch for one AudioItem and passes it, together with that
 * item, to the Audio380135 that created this listener.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

    final class Audio380135$16 implements MetadataFetchTask.ResultListener {

        Audio380135$16(Audio380135 _pcl, AudioItem chan) {
            this.audio = _pcl;
            this.item = chan;
        }

        @Override
        public final void onLoaded(ShoutcastInfo shoutcastInfo) {
            Audio380135.access$3300(audio, item, shoutcastInfo);
        }

        @Override
        public final void onStatus(String message, int responseCode) {
            // Only the codes -3 and -1 keep the message.
            if (responseCode != -3 && responseCode != -1) {
                return;
            } else {
                // Each kept message replaces the earlier lastBadHtml value on the activity.
                audio.lastBadHtml = message;
                return;
            }
        }

        final Audio380135 audio;
        final AudioItem item;
    }
