/*
 * Passes a track-info load result for one item to showTrackInfo on Audio380136.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class TrackInfoLoadListener implements TrackInfoLoader.ResultListener {
    final Audio380136 audio;
    final AudioItem item;

    TrackInfoLoadListener(final Audio380136 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
        this.audio.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(final String responseContent, final int statusCode) {
        // Only status codes -3 and -1 keep the response body in lastBadHtml; any other code is
        // ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = responseContent;
                break;
        }
    }
}
