package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags read from an audio file. A tag the file lacks is "".
 */
final class TrackInfo
{
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackInfo(String title, String artist, String album, String year)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags of the file the retriever was given. */
	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value != null ? value.trim() : "";
	}
}
