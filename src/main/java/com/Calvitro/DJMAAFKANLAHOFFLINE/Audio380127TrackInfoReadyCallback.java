/*
 * Turns a track info lookup result into the track info dialog: it removes the loading dialog and
 * clears old info, takes title and description from the item and artist, album and year from the
 * result, then prepares the info, marks it shown, refreshes the view and shows the dialog.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380127TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio380127 audio;
	final AudioItem item;

	Audio380127TrackInfoReadyCallback( Audio380127 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		this.audio.removeDialog( Audio380127.DIALOG_GETTINGTRACKINFO );
				
		Audio380127.clearTrackInfo( this.audio );
		
		this.audio.trackTitle = this.item.title;
		
		// A null result still shows the track info dialog, with artist, album and year left blank.
		if ( trackInfo != null ) {
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		
		// Shoutcast text is blank here whatever the lookup returned.
		this.audio.trackShoutcast = "";		
		this.audio.trackDescription = this.item.description;
		
		Audio380127.prepareTrackInfo( this.audio );
		
		this.audio.showingTrackInfo = true;
		
		Audio380127.refreshTrackInfoView( this.audio );

		this.audio.showDialog( Audio380127.DIALOG_TRACKINFO );
	}

}
