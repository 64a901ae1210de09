/*
 * Receives looked-up track info for an item and fills Audio380134's track info fields from it,
 * falling back to empty artist, album and year when info is null. Title and description always
 * come from the item. The callback then shows the track info dialog.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380134TrackInfoReadyCallback implements TrackInfoCallback {
	 final Audio380134 audio;
	 final AudioItem item;
	
	Audio380134TrackInfoReadyCallback(final Audio380134 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// The getting-track-info dialog is removed before the track info dialog is shown.
		this.audio.removeDialog(Audio380134.DIALOG_GETTINGTRACKINFO);
		this.audio.showAlbumArt();
		this.audio.trackInfoTitle = this.item.title;
		// A null info leaves the same empty fields that the empty-track runnable sets.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateSongListOverlay();
		this.audio.showingTrackInfo = true;
		this.audio.postStreamUpdater();
		this.audio.showDialog(Audio380134.DIALOG_TRACKINFO);
	}
}
