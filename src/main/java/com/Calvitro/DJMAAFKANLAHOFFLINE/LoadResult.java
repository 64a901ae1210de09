package com.Calvitro.DJMAAFKANLAHOFFLINE;

/**
 * The status of a live stream, as its SHOUTcast server reports it on its /7.html page.
 */
final class LoadResult
{
	private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Non-zero while a source is feeding the stream. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	LoadResult(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no status" result; the screens compare against it by identity. */
	static LoadResult empty()
	{
		return EMPTY;
	}

	/** The title now playing, or "". */
	String getSongTitle()
	{
		return songTitle;
	}
}
