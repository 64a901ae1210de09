/*
 * Forwards a track-info load result for one audio item to Audio380131.handleTrackInfoResult; on
 * error it stores the message on the Audio380131 instance only for detail codes -3 and -1,
 * ignoring all others.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

final class Audio380131$16 implements TrackInfoLoader.ResultListener
{
	final Audio380131 audio;
	final AudioItem item;

	Audio380131$16(Audio380131 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		Audio380131.handleTrackInfoResult(audio, item, result);
	}
	@Override
	public final void onError(String message, int details) {
		switch (details)
		{
		case -3:
		case -1:
			audio.errorMessage = message;
			return;
		}
	}
}
