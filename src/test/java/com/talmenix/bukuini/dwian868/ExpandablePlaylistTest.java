/*
 * Tests the Audio510394 screen and its Audio510394_PlaylistManager, mostly through the saved
 * playlist file in the app's files directory. A test starts and stops the screen through Host,
 * then edits the saved file's timestamp or second title. The next start then shows whether the
 * file was loaded (EDITED rows) or the playlist was expanded again (EXPANDED rows). Cancel tests
 * send CANCEL to the manager while its worker is blocked: on a named pipe, on a socket that never
 * answers, or in a queue kept back from delivery. Playback tests go through the AudioService that
 * Host keeps bound.
 */
package com.talmenix.bukuini.dwian868;

import static com.talmenix.bukuini.dwian868.PlaylistJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpandablePlaylistTest
{
	static final List<String> EXPANDED = Arrays.asList("Morning Tune", "Dusk", "Stars");
	/**
	 * EDITED differs from EXPANDED only in the second title, which is exactly what editSavedFile
	 * changes.
	 */
	static final List<String> EDITED = Arrays.asList("Morning Tune", "Dusk (saved)", "Stars");
	private static final String CANCEL = "com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.action.CANCEL";
	private final Host host = new Host();
	/**
	 * The file name is fixed, so every test reads and writes the one file the manager saves to.
	 */
	private final File file = host.app.getFileStreamPath("Audio510394_playlist.json");

	/** Starts the screen, lets it settle, and stops it again (its onStop saves the playlist). */
	private List<String> startAndStop()
	{
		ActivityController<Audio510394> screen = host.start(Audio510394.class);
		List<String> rows = rows(screen.get());
		// Stopping the screen queues the save; settle then runs it, so the file is written before
		// the caller reads it.
		screen.pause().stop().destroy();
		host.settle();
		return rows;
	}

	/** Rewrites the saved file with its second track renamed and the given age. */
	private void editSavedFile(long ageMillis) throws Exception
	{
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The timestamp is set to now minus ageMillis: 0 means saved just now, and a negative
		// value lies in the future.
		saved.put("timestamp", System.currentTimeMillis() - ageMillis);
		saved.getJSONObject("playlist").getJSONArray("items").getJSONObject(1).put("title", "Dusk (saved)");
		Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String status(Audio510394 screen, int row)
	{
		rows(screen);
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// row counts from 0 among the recycler's child views.
		return ((TextView) recycler.getChildAt(row).findViewById(R.id.row_status)).getText().toString();
	}

	private ActivityController<Audio510394> launch()
	{
		// Unlike Host.start, this adds no FLAG_ACTIVITY_NEW_TASK and does not settle, so the load
		// request stays queued until the caller delivers it.
		return Robolectric.buildActivity(Audio510394.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Audio510394.class)).setup();
	}

	private void cancel()
	{
		host.app.startService(new Intent(CANCEL, null, host.app, Audio510394_PlaylistManager.class));
		// deliver hands the CANCEL over without waiting for workers, so it reaches the manager
		// while its worker is still busy.
		host.deliver();
	}

	// The first start expands and saves the playlist, a later start loads it, Refresh expands again
	@Test
	public void expandsSavesLoadsAndRefreshes() throws Exception
	{
		assertEquals(EXPANDED, startAndStop());
		assertTrue(file.isFile());
		editSavedFile(0);
		ActivityController<Audio510394> screen = host.start(Audio510394.class);
		assertEquals(EDITED, rows(screen.get()));
		// Refresh expands again even though the loaded file is fresh, and the save that follows
		// replaces "Dusk (saved)" with "Dusk" again.
		shadowOf(screen.get()).clickMenuItem(R.id.refresh);
		host.settle();
		assertEquals(EXPANDED, rows(screen.get()));
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"Dusk\""));
	}

	// The 24 h rule: a file younger than a day is loaded; a stale, future or broken one is expanded
	@Test
	public void savedFileAgeOrDamageDecidesLoadOrExpansion() throws Exception
	{
		startAndStop();
		// 23 h is under a day, so the edited file is loaded.
		editSavedFile(23 * 3600000L);
		assertEquals(EDITED, startAndStop());
		// 25 h is stale, and -1 h puts the timestamp an hour ahead of now; both cases are
		// expanded.
		for(long age : new long[] { 25 * 3600000L, -3600000L })
		{
			editSavedFile(age);
			assertEquals(EXPANDED, startAndStop());
		}
		// A file with a fresh timestamp but an empty playlist object, and a file holding only "[",
		// are both treated as broken.
		for(String broken : new String[] { "{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{}}", "[" })
		{
			Files.write(file.toPath(), broken.getBytes(StandardCharsets.UTF_8));
			assertEquals(EXPANDED, startAndStop());
		}
	}

	// The screens' use of matches and isSameAs: a reloaded or refreshed list keeps the playing track current
	@Test
	public void playingTrackStaysCurrentAcrossReloadAndRefresh()
	{
		ActivityController<Audio510394> screen = host.start(Audio510394.class);
		rows(screen.get());
		((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.settle();
		screen.pause().stop().destroy();
		host.settle();
		AudioService service = host.service(AudioService.class);
		host.app.startService(new Intent(service.getNextAction(), null, host.app, AudioService.class));
		host.settle();
		screen = host.start(Audio510394.class);
		assertEquals("Stars", service.getCurrentItem().title);
		assertEquals("playing", status(screen.get(), 2));
		// prev goes back to Dusk, and the refresh that follows must leave the service's current
		// index at 1.
		screen.get().findViewById(R.id.prev).performClick();
		host.settle();
		shadowOf(screen.get()).clickMenuItem(R.id.refresh);
		host.settle();
		assertEquals("playing", status(screen.get(), 1));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	// A play request waiting for this playlist (as download-and-play sends it): the expanded playlist reaches the service
	@Test
	public void expansionHandsExpandedPlaylistToWaitingPlay()
	{
		AudioService service = host.service(AudioService.class);
		// The play request names this screen's playlist and track 2 before any screen has run.
		// Only the expansion on start can supply the tracks, so playing Stars proves the expanded
		// list reached the service.
		host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
				.putExtra("com.talmenix.bukuini.dwian868.extra.PLAYLIST_ID", "Audio510394/playlist_950579_797311_510394")
				.putExtra("com.talmenix.bukuini.dwian868.extra.TRACK_INDEX", 2));
		host.start(Audio510394.class);
		assertTrue(service.isPlaying());
		assertEquals("Stars", service.getCurrentItem().title);
	}

	// A CANCEL that comes while an expansion waits its turn ends it as cancelled, told once
	@Test
	public void cancelBeforeExpansionStartsIsToldOnce()
	{
		ActivityController<Audio510394> screen = host.start(Audio510394.class);
		shadowOf(screen.get()).clickMenuItem(R.id.refresh);
		// getNextStartedService takes the expansion intent out of the queue, so it is never
		// delivered on its own. The test then runs it by hand on a manager it builds itself, after
		// CANCEL has gone through onStartCommand.
		Intent expand = shadowOf(host.app).getNextStartedService();
		List<String> told = new ArrayList<>();
		CacheJobsTest.receive("com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.broadcast.ERROR",
				i -> told.add(i.getStringExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.STATUS")));
		Audio510394_PlaylistManager manager = Robolectric.buildService(Audio510394_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(CANCEL), 0, 1);
		manager.onHandleIntent(expand);
		host.settle();
		assertEquals(Collections.singletonList("CANCELLED_EXPANDING"), told);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio510394_PlaylistManager.getStatus(host.app));
	}

	// CANCEL stops a load that is still reading the saved file
	@Test
	public void cancelStopsRunningLoad() throws Exception
	{
		startAndStop();
		byte[] saved = Files.readAllBytes(file.toPath());
		assertTrue(file.delete());
		// The saved file becomes a named pipe, so the load blocks on it until a writer opens the
		// pipe. This needs a system with mkfifo.
		assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
		ActivityController<Audio510394> screen = launch();
		// Only deliver is used here: settle would wait for the worker, which is stuck on the pipe.
		host.deliver();
		cancel();
		Thread writer = new Thread(() -> {
			try(FileOutputStream out = new FileOutputStream(file))
			{
				out.write(saved);
			}
			catch(IOException e)
			{
				throw new IllegalStateException(e);
			}
		});
		// The writer is a daemon and is joined for at most 10 s, so a writer blocked on opening
		// the pipe cannot keep the test running.
		writer.setDaemon(true);
		writer.start();
		writer.join(10000);
		assertTrue(file.delete());
		host.settle();
		// Even though the writer lets the read finish with intact data, the cancel sent during the
		// read must win, and no rows may appear.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio510394_PlaylistManager.getStatus(host.app));
		assertEquals(Collections.emptyList(), rows(screen.get()));
	}

	// CANCEL stops an expansion waiting for a slow remote playlist
	@Test
	public void cancelStopsRunningExpansion() throws Exception
	{
		ActivityController<Audio510394> screen = host.start(Audio510394.class);
		ProxySelector system = ProxySelector.getDefault();
		PlaylistStatus status = PlaylistStatus.EXPANDING;
		try(ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// accept gives up after 10 s, so a request that never arrives fails the test instead
			// of hanging it.
			slow.setSoTimeout(10000);
			// Only URIs whose path starts with /playlists/ are routed through the slow socket as
			// an HTTP proxy; everything else connects directly. The remote playlist fetch
			// therefore gets an answer that never comes.
			ProxySelector.setDefault(new ProxySelector()
			{
				@Override
				public List<Proxy> select(URI uri)
				{
					return Collections.singletonList(uri.getPath().startsWith("/playlists/")
							? new Proxy(Proxy.Type.HTTP, slow.getLocalSocketAddress()) : Proxy.NO_PROXY);
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e)
				{
				}
			});
			shadowOf(screen.get()).clickMenuItem(R.id.refresh);
			host.deliver();
			try(Socket request = slow.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.US_ASCII));
				// Reads request lines up to the blank line that ends the headers, so the request
				// is fully sent and the manager is waiting for a response when the CANCEL comes.
				for(String line = in.readLine(); (line != null) && !line.isEmpty(); line = in.readLine()) ;
				cancel();
				// Polls for up to 100 × 100 ms while the socket is still open, so the status can
				// only leave EXPANDING if the cancel ends the wait without a response.
				for(int i = 0; (i < 100) && (status == PlaylistStatus.EXPANDING); ++i)
				{
					Thread.sleep(100);
					status = Audio510394_PlaylistManager.getStatus(host.app);
				}
			}
		}
		finally
		{
			// The default selector is restored even on failure, so later tests connect directly
			// again.
			ProxySelector.setDefault(system);
		}
		host.settle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status);
		// The rows still show the expansion from the screen's start, untouched by the cancelled
		// refresh.
		assertEquals(EXPANDED, rows(screen.get()));
	}
}
