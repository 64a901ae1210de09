/*
 * Fills Audio380134's track info fields for an item without looked-up details, using the item's
 * title and description and blanking artist, album, year and Shoutcast text. It then refreshes the
 * song list overlay and shows the track info dialog.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380134EmptyTrackInfoRunnable implements Runnable {
	 final Audio380134 audio;
	 final AudioItem item;
	
	Audio380134EmptyTrackInfoRunnable(final Audio380134 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(Audio380134.DIALOG_GETTINGTRACKINFO);
		this.audio.showAlbumArt();
		this.audio.postStreamUpdater();
		this.audio.trackInfoTitle = this.item.title;
		// Emptied rather than left alone, so values from an earlier track are not shown.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateSongListOverlay();
		this.audio.showingTrackInfo = true;
		// All fields are set before showDialog so the dialog reads current values.
		this.audio.showDialog(Audio380134.DIALOG_TRACKINFO);
	}
}
