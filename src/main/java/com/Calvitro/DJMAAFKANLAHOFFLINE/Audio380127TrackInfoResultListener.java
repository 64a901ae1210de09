package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380127TrackInfoResultListener implements TrackInfoLoader.ResultListener {
	final Audio380127 audio;
	final AudioItem item;

	Audio380127TrackInfoResultListener( Audio380127 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded( LoadResult result ) {
		this.audio.showTrackInfo( this.item, result );
	}

	@Override
	public final void onError( String url, int code ) {
		// Only these codes keep the url.
		switch ( code ) {
			// Only an HTTP error or a page that is no status page stores the url in lastHtml; any
			// other failure is ignored.
			case TrackInfoLoader.ERROR_HTTP_STATUS:
			case TrackInfoLoader.ERROR_NOT_STATUS_PAGE:
				this.audio.lastHtml = url;
				break;
		}
	}

}
