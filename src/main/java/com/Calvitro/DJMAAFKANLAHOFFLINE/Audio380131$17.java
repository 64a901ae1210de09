/*
 * When track info arrives for an item, removes dialog 3, clears and refills the track fields of
 * the Audio380131 instance from trackInfo, or with empty strings when it is null, then shows them,
 * marks the info loaded, resets load state and shows dialog 2.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380131$17 implements TrackInfoCallback
{
	final Audio380131 audio;
	final AudioItem item;

	Audio380131$17(Audio380131 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio380131.clearTrackInfo(audio);
		audio.trackId = item.id;
		if (trackInfo != null)
		{
			audio.artist = trackInfo.artist;
			audio.album =  trackInfo.album;
			audio.genre =  trackInfo.genre;
		}
		else
		{
			audio.artist = "";
			audio.album = "";
			audio.genre = "";
		}
		// Artwork is emptied even when trackInfo is present.
		audio.artwork = "";
		audio.url = item.url;
		Audio380131.showTrackInfo(audio);
		audio.trackInfoLoaded = true;
		Audio380131.resetLoadState(audio);
		audio.showDialog(2);
	}
}
