/*
 * Fills the track fields of the Audio380131 instance for one item with its id, its url and empty
 * strings, removing dialog 3 before and showing dialog 2 after.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380131$18 implements Runnable
{
	final Audio380131 audio;
	final AudioItem item;

	Audio380131$18(Audio380131 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio380131.clearTrackInfo(audio);
		// Unlike the track-info callback, load state is reset before the fields are filled.
		Audio380131.resetLoadState(audio);
		audio.trackId = item.id;
		audio.artist = "";
		audio.album = "";
		audio.genre = "";
		audio.artwork = "";
		audio.url = item.url;
		Audio380131.showTrackInfo(audio);
		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}
}
