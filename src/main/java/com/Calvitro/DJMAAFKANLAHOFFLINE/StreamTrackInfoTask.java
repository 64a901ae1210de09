package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: a file on the web, or a file:// uri.
 */
final class StreamTrackInfoTask extends LoadTrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	StreamTrackInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		String url = urls[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			Uri uri = Uri.parse(url);
			if ("file".equalsIgnoreCase(uri.getScheme()))
			{
				retriever.setDataSource(uri.getPath());
			}
			else
			{
				retriever.setDataSource(url, new HashMap<String, String>());
			}
			return TrackInfo.read(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			TrackInfo.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
