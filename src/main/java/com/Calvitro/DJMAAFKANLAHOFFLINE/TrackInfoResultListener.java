package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class TrackInfoResultListener implements TrackInfoLoader.ResultListener {
	final AudioItem item;
	final Audio380129 audio;

	TrackInfoResultListener(Audio380129 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onTrackInfoLoaded(LoadResult result) {
        audio.onTrackInfoLoaded(item, result);
    }
	
    @Override
    public final void onError(String html, int reasonCode) {
    	// Only reason codes -3 and -1 keep the returned html. Other errors are ignored.
    	if (reasonCode == -3 || reasonCode == -1){
    		audio.lastBadHtml = html;
    	}
    }
}
