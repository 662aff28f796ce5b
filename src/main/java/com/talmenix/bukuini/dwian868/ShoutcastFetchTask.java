/*
 * Runs on an AsyncLoader. doInBackground builds the stats-page URL, reads it whole as UTF-8 and
 * parses it, leaving the uri and any failure code in fields. onPostExecute reads those fields to
 * decide between onError followed by the empty info, or the parsed info alone. The callback's
 * onLoaded is therefore called exactly once per completed fetch.
 */
package com.talmenix.bukuini.dwian868;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast v1 stats page (scheme://host:port/7.html of the stream uri)
 * and reports its ShoutcastInfo. On failure it reports the stream uri with status -1 (page not
 * fetched) or -3 (page not understood), then ShoutcastInfo.empty(). Callbacks run on the UI
 * thread, none after cancel.
 */
final class ShoutcastFetchTask extends AsyncLoader<String, ShoutcastInfo> {
	private final AudioLoader.AudioLoadCallback callback;
	/**
	 * Set by doInBackground and read by onPostExecute for the error report.
	 */
	private String uri;
	private int status;

	ShoutcastFetchTask(AudioLoader.AudioLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		uri = uris[0];
		String page;
		try {
			URL stream = new URL(uri);
			URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Ten-second limits on connecting and on each read, so a server that does not answer
			// ends in status -1.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// A SHOUTcast v1 server gives the page only to browsers, others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Reads until read returns -1; the whole page is held in memory before parsing.
				for(int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
				in.close();
				page = out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch(IOException e) {
			status = -1;
			return null;
		}
		ShoutcastInfo info = ShoutcastInfo.parse(page);
		// -3 marks a page that arrived but does not have the seven-value form.
		if(info == null) status = -3;
		return info;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if(info == null) {
			callback.onError(uri, status);
			info = ShoutcastInfo.empty();
		}
		callback.onLoaded(info);
	}
}
