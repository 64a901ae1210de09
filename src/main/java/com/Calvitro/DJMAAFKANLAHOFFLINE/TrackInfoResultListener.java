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
    public final void onError(String url, int code) {
    	// Only an HTTP error or a page that is no status page keeps the url. Other errors are ignored.
    	if (code == TrackInfoLoader.ERROR_HTTP_STATUS || code == TrackInfoLoader.ERROR_NOT_STATUS_PAGE){
    		audio.lastBadHtml = url;
    	}
    }
}
