/*
 * Reads the tags of a packaged track and passes them to a callback. doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range and builds the info with TrackInfo.read;
 * the finally block releases the retriever and closes the descriptor on success and on failure
 * alike.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packaged in the app's assets. The task closes the descriptor it is
 * given.
 */
final class AssetTrackInfoTask extends LoadTrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;

	AssetTrackInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An asset sits inside the package file, so the start offset and length pick out its
			// bytes rather than the whole descriptor.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackInfo.read(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			// A runtime failure becomes null, and onPostExecute still hands that null to the
			// callback.
			return null;
		}
		finally
		{
			TrackInfo.release(retriever);
			try
			{
				file.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
