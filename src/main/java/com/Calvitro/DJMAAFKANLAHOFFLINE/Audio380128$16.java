/*
 * Receives the result of an info fetch for one captured audio item: on success it hands the
 * fetcher to Audio380128's showTrackInfoDialog, and on error it keeps the returned html only when
 * the reason is -3 or -1, ignoring all other reasons.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380128$16
implements InfoFetchTask.Listener {
    final Audio380128 this$0;
    final AudioItem val$audioItem;

    Audio380128$16(Audio380128 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(InfoFetcher infoFetcher) {
        this.this$0.showTrackInfoDialog(this.val$audioItem, infoFetcher);
    }

    @Override
    public final void onError(String html, int reason) {
        if (reason == -3 || reason == -1) {
            this.this$0.lastFetchedHtml = html;
        }
    }
}
