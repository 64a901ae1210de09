package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380134TrackInfoResultListener implements TrackInfoLoader.ResultListener {
	 final Audio380134 this$0;
	 final AudioItem val$item;
	
	Audio380134TrackInfoResultListener(final Audio380134 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final LoadResult info) {
		this.this$0.showTrackInfo(this.val$item, info);
	}
	
	@Override
	public final void onError(final String errorMessage, final int responseCode) {
		// Only response codes -3 and -1 record the message; other failures are ignored.
		if ((responseCode == -3) || (responseCode == -1)) {
			this.this$0.lastHtml = errorMessage;
		}
	}
}
