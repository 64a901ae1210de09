/*
 * Shows the track info dialog with only the item's title and description, blanking artist, album,
 * year and stream text, after removing the getting-track-info dialog.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class EmptyTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio380129 audio;

	EmptyTrackInfoRunnable(Audio380129 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void run() {
    	audio.removeDialog(Audio380129.DIALOG_GETTINGTRACKINFO);
    	audio.clearTrackInfo();
		audio.refreshTrackInfoState();
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist =  "";
    	audio.trackInfoAlbum =  "";
    	audio.trackInfoYear =  "";
    	audio.trackInfoShoutcast =  "";
    	audio.trackInfoDescription =  item.description;
    	// The text is rebuilt only once every field has been set for this item.
    	audio.updateTrackInfoText();
    	audio.showingTrackInfo = true;						
    	audio.showDialog(Audio380129.DIALOG_TRACKINFO);
	}
	
}
