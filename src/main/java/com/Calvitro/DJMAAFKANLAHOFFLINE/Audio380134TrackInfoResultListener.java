package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380134TrackInfoResultListener implements TrackInfoLoader.ResultListener {
	 final Audio380134 audio;
	 final AudioItem item;
	
	Audio380134TrackInfoResultListener(final Audio380134 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final LoadResult info) {
		this.audio.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(final String url, final int code) {
		// Only an HTTP error or a page that is no status page records the url; other failures are
		// ignored.
		if ((code == TrackInfoLoader.ERROR_HTTP_STATUS) || (code == TrackInfoLoader.ERROR_NOT_STATUS_PAGE)) {
			this.audio.lastHtml = url;
		}
	}
}
