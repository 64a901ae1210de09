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
	public final void onError(final String errorMessage, final int responseCode) {
		// Only response codes -3 and -1 record the message; other failures are ignored.
		if ((responseCode == -3) || (responseCode == -1)) {
			this.audio.lastHtml = errorMessage;
		}
	}
}
