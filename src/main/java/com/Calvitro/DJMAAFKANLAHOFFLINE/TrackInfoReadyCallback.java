package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio380129 audio;

	TrackInfoReadyCallback(Audio380129 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(TrackInfo info) {
    	// The getting-track-info dialog is removed and old values cleared. The fields are then set
    	// before updateTrackInfoText, so the track info dialog shows this item. A null info gives
    	// blank artist, album and year.
    	audio.removeDialog(Audio380129.DIALOG_GETTINGTRACKINFO);
    	audio.clearTrackInfo();
    	audio.trackInfoTitle = item.title;
    	if (info != null){
    		audio.trackInfoArtist = info.artist;
    		audio.trackInfoAlbum = info.album;
    		audio.trackInfoYear = info.year;
    	} else {
    		audio.trackInfoArtist =  "";
    		audio.trackInfoAlbum =  "";
    		audio.trackInfoYear =  ""; 		
    	}
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;					
    	audio.updateTrackInfoText();
    	audio.showingTrackInfo = true;						
		audio.refreshTrackInfoState();
    	audio.showDialog(Audio380129.DIALOG_TRACKINFO);
	}
	
}
