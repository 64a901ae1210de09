package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status of a live stream from its SHOUTcast server's /7.html page, run with the
 * stream's url. The page body is one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 */
final class TrackInfoLoader extends LoadTrackInfoTask<String, LoadResult>
{
	/**
	 * Both methods are called on the main thread. On failure onError comes first, then
	 * onTrackInfoLoaded with null.
	 */
	interface ResultListener
	{
		void onTrackInfoLoaded(LoadResult result);

		/**
		 * @param url the stream url the task was run with
		 * @param code ERROR_NOT_STATUS_PAGE, ERROR_CONNECTION or ERROR_HTTP_STATUS
		 */
		void onError(String url, int code);
	}

	/** The server answered, but its page is not a SHOUTcast status line. */
	static final int ERROR_NOT_STATUS_PAGE = -1;
	/** The server could not be reached or the page could not be read. */
	static final int ERROR_CONNECTION = -2;
	/** The server refused the page (a status other than 200 OK). */
	static final int ERROR_HTTP_STATUS = -3;

	private static final int TIMEOUT = 10000;
	/** The page is a few hundred bytes; a server that sends audio instead is not read further. */
	private static final int MAX_PAGE_SIZE = 8192;
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([-\\w.:]+)", Pattern.CASE_INSENSITIVE);

	private final ResultListener listener;
	private String url;
	private int errorCode;

	TrackInfoLoader(ResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(String... urls)
	{
		url = urls[0];
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// SHOUTcast serves its pages to browsers only; any other client is sent the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				errorCode = ERROR_HTTP_STATUS;
				return null;
			}
			LoadResult result = parse(readPage(connection));
			if (result == null)
			{
				errorCode = ERROR_NOT_STATUS_PAGE;
			}
			return result;
		}
		catch (IOException e)
		{
			errorCode = ERROR_CONNECTION;
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(LoadResult result)
	{
		if (result == null)
		{
			listener.onError(url, errorCode);
		}
		listener.onTrackInfoLoaded(result);
	}

	private static String readPage(HttpURLConnection connection) throws IOException
	{
		String charset = "ISO-8859-1";
		String type = connection.getContentType();
		if (type != null)
		{
			Matcher matcher = CHARSET.matcher(type);
			if (matcher.find())
			{
				charset = matcher.group(1);
			}
		}
		InputStream in = connection.getInputStream();
		try
		{
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while (page.size() < MAX_PAGE_SIZE && (count = in.read(buffer)) != -1)
			{
				page.write(buffer, 0, count);
			}
			return page.toString(charset);
		}
		finally
		{
			in.close();
		}
	}

	/** Returns null unless the page holds the seven status fields. */
	private static LoadResult parse(String page)
	{
		Matcher body = BODY.matcher(page);
		if (!body.find())
		{
			return null;
		}
		// The song title comes last and may itself contain commas.
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		int[] numbers = new int[6];
		try
		{
			for (int i = 0; i < 6; i++)
			{
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		String songTitle = Html.fromHtml(fields[6]).toString().trim();
		return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], songTitle);
	}
}
