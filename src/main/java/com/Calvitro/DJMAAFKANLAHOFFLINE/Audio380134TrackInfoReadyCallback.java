package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380134TrackInfoReadyCallback implements TrackInfoCallback {
	 final Audio380134 this$0;
	 final AudioItem val$item;
	
	Audio380134TrackInfoReadyCallback(final Audio380134 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.showAlbumArt();
		this.this$0.trackInfoTitle = this.val$item.title;
		// Null info resets artist, album and year to empty, so values from an earlier track never
		// carry over.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateSongListOverlay();
		this.this$0.showingTrackInfo = true;
		this.this$0.postStreamUpdater();
		this.this$0.showDialog(2);
	}
}
