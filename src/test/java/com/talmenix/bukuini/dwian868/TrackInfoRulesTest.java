/*
 * Checks ShoutcastInfo.parse on SHOUTcast v1 stats bodies and the failure path of
 * ShoutcastFetchTask, whose background and result halves the test calls itself.
 */
package com.talmenix.bukuini.dwian868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoRulesTest
{
	// Rule: the SHOUTcast v1 body is read field by field, the title keeps its commas, other pages give null.
	@Test
	public void parsesStatsPage()
	{
		ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<BODY>3,1,7,32,5,128,Ana Lim - Tides, Part 2</body></html>");
		// Fields come as current, status, peak, max, unique, bitrate, title: "3,1,7,32,5,128,..."
		// gives 3 current listeners, status 1, peak 7, max 32, 5 unique, bitrate 128, and the
		// title keeps its comma.
		assertEquals("3 1 7 32 5 128 Ana Lim - Tides, Part 2", info.currentListeners + " " + info.status + " "
				+ info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
				+ " " + info.getSongTitle());
		// A trailing comma gives an empty title, not null.
		assertEquals("", ShoutcastInfo.parse("<html><body>0,0,0,32,0,24,</body></html>").getSongTitle());
		// Fewer than seven fields, a non-numeric field or a body without body tags all give null.
		assertNull(ShoutcastInfo.parse("<html><body>3,1,7,32</body></html>"));
		assertNull(ShoutcastInfo.parse("<html><body>3,on,7,32,5,128,Song</body></html>"));
		assertNull(ShoutcastInfo.parse("3,1,7,32,5,128,Song"));
		// empty() is one shared instance, distinct from any parsed all-zero result, so callers can
		// test for it with ==, as fetch does.
		assertSame(ShoutcastInfo.empty(), ShoutcastInfo.empty());
		assertNotSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<body>0,0,0,0,0,0,</body>"));
	}

	// Rule: a page not fetched reports -1, a page not understood -3, each with the uri and then empty().
	@Test
	public void fetchFailuresReportStatusThenEmpty() throws Exception
	{
		int closedPort;
		try(ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		HttpServer garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		garbage.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>Not a stats page</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(page);
			}
		});
		garbage.start();
		try
		{
			String closed = "http://127.0.0.1:" + closedPort + "/stream";
			// This server answers only /7.html, so -3 rather than -1 shows the task fetched the
			// stats page on the stream's host and port, not the stream path.
			String unparsable = "http://127.0.0.1:" + garbage.getAddress().getPort() + "/;stream.mp3";
			assertEquals("status " + closed + " -1|loaded empty", fetch(closed));
			assertEquals("status " + unparsable + " -3|loaded empty", fetch(unparsable));
		}
		finally
		{
			garbage.stop(0);
		}
	}

	private static String fetch(String uri)
	{
		List<String> calls = new ArrayList<>();
		ShoutcastFetchTask task = new ShoutcastFetchTask(new AudioLoader.AudioLoadCallback() {
			@Override
			public void onLoaded(ShoutcastInfo result)
			{
				// Identity with empty() tells the failure result apart from a parsed one.
				calls.add(result == ShoutcastInfo.empty() ? "loaded empty" : "loaded " + result);
			}

			@Override
			public void onError(String streamUri, int status)
			{
				calls.add("status " + streamUri + " " + status);
			}
		});
		// Both halves run in turn on the test thread, so no executor or looper is involved.
		task.onPostExecute(task.doInBackground(uri));
		return String.join("|", calls);
	}
}
