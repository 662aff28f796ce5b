/*
 * Runs HTTP downloads as an IntentService: request intents are handled one at a time on its worker
 * thread in arrival order, while CANCEL intents are caught in onStartCommand on the main thread
 * and recorded in cancelTimes, which the worker checks between reads. A request passes a cancel
 * check, the HTTP status and content-type checks, then a copy loop with throttled PROGRESS
 * broadcasts. However it ends, one final broadcast names the result, and the target file is kept
 * only on DOWNLOADED.
 */
package com.talmenix.bukuini.dwian868;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP, one request at a time, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the
 * request's extras back. A partial file is removed on cancel or error.
 */
public class FileDownloader extends IntentService
{
	public static final String ACTION_CANCEL = "com.talmenix.bukuini.dwian868.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.talmenix.bukuini.dwian868.FileDownloader.broadcast.";

	/**
	 * Time of the latest CANCEL per uri. It stops the running download and the queued ones of
	 * that uri requested before it (their EXTRA_TIMESTAMP is not later).
	 */
	private final Map<String,Long> cancelTimes = new ConcurrentHashMap<String,Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// Cancel is handled here on the main thread, because queued intents reach onHandleIntent
		// only after the running download ends. onHandleIntent ignores the queued CANCEL.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (uri != null)
			{
				// A CANCEL without EXTRA_TIMESTAMP takes the current time, so it stops every
				// request of that uri made before it; a later cancel replaces an earlier one.
				cancelTimes.put(uri,intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP,System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	private boolean isCancelled(String uri,long timestamp)
	{
		Long cancelTime = cancelTimes.get(uri);
		// Example: a request stamped 100 and a cancel stamped 150 give true, while a new request
		// stamped 200 runs, since 150 < 200. A request without a timestamp reads 0 and is stopped
		// by any cancel of its uri.
		return cancelTime != null && cancelTime >= timestamp;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP,0);
		// Cancelled before starting: only CANCELLED is sent and the target file is not touched.
		if (isCancelled(fromUri,timestamp))
		{
			send(reply(intent,"CANCELLED"));
			return;
		}
		send(reply(intent,"DOWNLOADING"));
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// Starts as CANCELLED so that leaving the copy loop because of a cancel, with no
		// exception, ends with that result.
		String result = "CANCELLED";
		String error = null;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null)
			{
				connection.setRequestProperty("Accept",accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
			// The MIME type is the content type without its parameters ("text/html; charset=...").
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup, so the
			// refused list must hold lower-case types.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException(fromUri + ": unacceptable content type " + type);
			long total = connection.getContentLength();
			long done = 0;
			long lastReport = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				// The cancel is checked before every read, so a cancel takes effect within one
				// buffer of data.
				for (int n; !isCancelled(fromUri,timestamp) && (n = in.read(buffer)) > 0; )
				{
					out.write(buffer,0,n);
					done += n;
					// Progress at most every half second, so the notification is not flooded.
					long now = System.currentTimeMillis();
					if (now - lastReport >= 500)
					{
						lastReport = now;
						send(reply(intent,"PROGRESS").putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES,done)
								.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES,total));
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// A cancel that arrives after the last read still makes the result CANCELLED.
			if (!isCancelled(fromUri,timestamp))
			{
				result = "DOWNLOADED";
			}
		}
		catch (IOException e)
		{
			// A non-200 status, a refused type and read or write failures all end here, with the
			// message sent in EXTRA_ERROR_MESSAGE.
			result = "ERROR";
			error = e.getMessage();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		if (!"DOWNLOADED".equals(result))
		{
			file.delete();
		}
		send(reply(intent,result).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,error));
	}

	/** A broadcast of the given FileDownloader result carrying the request's extras. */
	private static Intent reply(Intent request,String result)
	{
		Intent intent = new Intent(BROADCAST + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
