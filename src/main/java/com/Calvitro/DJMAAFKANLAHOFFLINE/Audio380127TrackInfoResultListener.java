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
	public final void onError( String errorMessage, int responseCode ) {
		// Only these response codes keep the returned text.
		switch ( responseCode ) {
			// Only codes -3 and -1 store errorMessage in lastHtml; any other failure is ignored.
			case -3:
			case -1:
				this.audio.lastHtml = errorMessage;
				break;
		}
	}

}
