package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380134EmptyTrackInfoRunnable implements Runnable {
	 final Audio380134 this$0;
	 final AudioItem val$item;
	
	Audio380134EmptyTrackInfoRunnable(final Audio380134 this$0, final AudioItem paramAudioItem) {
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// Same result as a null TrackInfo: title and description come from the item, and the other
		// fields are emptied.
		this.this$0.removeDialog(3);
		this.this$0.showAlbumArt();
		this.this$0.postStreamUpdater();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateSongListOverlay();
		this.this$0.showingTrackInfo = true;
		// All fields are set before showDialog(2) so the dialog reads current values.
		this.this$0.showDialog(2);
	}
}
