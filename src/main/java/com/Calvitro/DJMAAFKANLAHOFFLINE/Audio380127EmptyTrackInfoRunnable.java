/*
 * Shows track info for an item when no extra details were fetched: it removes the loading dialog,
 * clears and refreshes the view, fills fields from the item, then prepares and shows the info
 * dialog.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380127EmptyTrackInfoRunnable implements Runnable {
	final Audio380127 audio;
	final AudioItem item;

	Audio380127EmptyTrackInfoRunnable( Audio380127 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog( Audio380127.DIALOG_GETTINGTRACKINFO );
		
		Audio380127.clearTrackInfo( this.audio );

		Audio380127.refreshTrackInfoView( this.audio );

		// Only title and description come from the item; artist, album, year and shoutcast are set
		// blank.
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		
		this.audio.trackShoutcast = "";		
		this.audio.trackDescription = this.item.description;
		
		Audio380127.prepareTrackInfo( this.audio );
		
		this.audio.showingTrackInfo = true;
		
		this.audio.showDialog( Audio380127.DIALOG_TRACKINFO );
	}

}
