package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: a file on the web (http/https), a file:// uri or
 * a local path.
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
			String scheme = uri.getScheme();
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
			{
				retriever.setDataSource(url, new HashMap<String, String>());
			}
			else if ("file".equalsIgnoreCase(scheme))
			{
				retriever.setDataSource(uri.getPath());
			}
			else
			{
				retriever.setDataSource(url);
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
