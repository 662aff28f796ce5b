/*
 * Runs the same download-cache scenarios on three screens, each with the remote file that fills
 * its row 1. start() builds a Host, gets its AudioCacheService, starts the screen and waits with
 * quiet() until background work ends. The tests act through row context menus: entry builds the
 * menu as a long press does, and choose hands the item to the activity's onContextItemSelected.
 * Each test then checks the cache item, the files, the notifications, the player and the row's
 * status text. Files seeded with write() must exist before start() for the cache to load them.
 */
package com.talmenix.bukuini.dwian868;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheJobsTest
{
	/**
	 * MAP is the cache map file name that PlaylistAdapter also reads. FD is the prefix of the
	 * downloader's broadcast actions, e.g. FD + "PROGRESS".
	 */
	static final String MAP = "audio_cache.dat", FD = "com.talmenix.bukuini.dwian868.FileDownloader.broadcast.";

	@Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		// Each pair is a screen class and the file name its row 1 points at.
		return Arrays.asList(new Object[][]{{Audio510394.class, "dusk.ogg"}, {Audio510491.class, "harbour.ogg"},
				{Audio510493.class, "rain.ogg"}});
	}

	private final Class<? extends Activity> screen;
	private final String uri, name, own;
	private Host host;
	private AudioCacheService cache;
	private ActivityController<? extends Activity> controller;
	private Activity a;

	public CacheJobsTest(Class<? extends Activity> screen, String name)
	{
		this.screen = screen;
		this.name = name;
		uri = "http://127.0.0.1:8868/files/" + name;
		// The screen's own cache file, e.g. "Audio510394_cache.dat", which startAgain expects to
		// be merged into MAP and deleted at start.
		own = screen.getSimpleName() + "_cache.dat";
	}

	private void start() throws Exception
	{
		host = new Host();
		cache = host.service(AudioCacheService.class);
		controller = host.start(screen);
		a = controller.get();
		// Waiting here lets the playlist and cache map finish loading before the tests read any
		// menus or rows.
		quiet(host);
	}

	@Test // download a remote row from the row menu: notification, DOWNLOADED, row cached, map saved
	public void download() throws Exception
	{
		start();
		// Before any download, row 1 offers both download entries but neither cancel nor delete,
		// and row 0 offers no download.
		assertTrue(offers(a, 1, 11) && offers(a, 1, 12) && !offers(a, 1, 13) && !offers(a, 1, 19));
		assertFalse(offers(a, 0, 12));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = new ArrayList<>();
		// Registered before the download starts, so every PROGRESS broadcast records the
		// notification shown at that moment.
		receive(FD + "PROGRESS", i -> shown.add(shadowOf(nm).getNotification(R.id.audio_download_notification)));
		choose(a, 1, 12);
		// The notification already exists right after the menu choice, before any background work
		// has run.
		assertNotNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
		quiet(host);
		byte[] bytes = Files.readAllBytes(new File("stubs/files/files/" + name).toPath());
		Notification last = shown.get(shown.size() - 1);
		assertEquals(name, last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The last progress notification's maximum equals the file's length in bytes.
		assertEquals(bytes.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		CacheItem item = cache.getCacheItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		assertArrayEquals(bytes, Files.readAllBytes(new File(item.fileName).toPath()));
		// Once done, the service leaves the foreground and its notification is removed.
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
		assertEquals("downloaded", status(a, 1));
		assertTrue(offers(a, 1, 19) && !offers(a, 1, 12));
		// The saved map is a JSON object keyed by uri, and the entry must now have cached set to
		// true.
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(MAP).toPath()), "UTF-8"));
		assertTrue(saved.getJSONObject(uri).getBoolean("cached"));
	}

	@Test // download and play: the pending PLAY request plays the cached file when the download ends
	public void downloadAndPlay() throws Exception
	{
		start();
		List<DataSource> sources = new ArrayList<>();
		// Every data source given to the media player is recorded, and each one reports a length
		// of Host.TRACK_MILLIS.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
		});
		choose(a, 1, 11);
		quiet(host);
		AudioService player = host.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertEquals(uri, player.getCurrentItem().uri);
		// The last source is the cache file's path, not the remote uri, so playback used the
		// downloaded copy.
		assertEquals(DataSource.toDataSource(cache.getFilePath(uri)), sources.get(sources.size() - 1));
	}

	@Test // cancel a queued download from the row menu
	public void cancel() throws Exception
	{
		start();
		choose(a, 1, 12);
		// Cancel is chosen before quiet(), while the download is still queued, since entry 13 is
		// offered only then.
		choose(a, 1, 13);
		quiet(host);
		CacheItem item = cache.getCacheItem(uri);
		assertEquals(CacheItem.CacheState.CANCELLED, item.state);
		assertFalse(item.cached || new File(item.fileName).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertEquals("cancelled", status(a, 1));
		assertFalse(offers(a, 1, 13));
	}

	@Test // delete the cached file from the row menu
	public void delete() throws Exception
	{
		start();
		choose(a, 1, 12);
		quiet(host);
		String path = cache.getFilePath(uri);
		assertEquals("downloaded", status(a, 1));
		choose(a, 1, 19);
		quiet(host);
		assertFalse(new File(path).exists() || cache.isCached(uri));
		// Deleting returns the entry to READY, so the row shows no mark and offers download again.
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
		assertEquals("", status(a, 1));
		assertTrue(offers(a, 1, 12) && !offers(a, 1, 19));
	}

	@Test // play, pause, resume and stop the row from its menu, which offers only the entries that apply
	public void playPauseStop() throws Exception
	{
		start();
		// Row 0 is not current yet, so resume, pause, stop and restart are all absent.
		assertFalse(offers(a, 0, 15) || offers(a, 0, 16) || offers(a, 0, 17) || offers(a, 0, 18));
		AudioService player = host.service(AudioService.class);
		// Each pair is the group chosen and a group that must then be offered. Play leads to
		// Playing with pause offered, pause to Paused with resume, resume back to Playing with
		// pause, and stop to Stopped with play offered again.
		int[][] steps = {{14, 16}, {16, 15}, {15, 16}, {17, 14}};
		AudioService.PlaybackState[] states = {AudioService.PlaybackState.Playing, AudioService.PlaybackState.Paused,
				AudioService.PlaybackState.Playing, AudioService.PlaybackState.Stopped};
		for(int i = 0; i < steps.length; ++i)
		{
			choose(a, 0, steps[i][0]);
			quiet(host);
			assertEquals(states[i], player.getState());
			assertTrue(offers(a, 0, steps[i][1]));
		}
	}

	@Test // restart the playing row resets the saved progress loaded from audio_cache.dat
	public void restart() throws Exception
	{
		// Seeds MAP with a saved progress of 400 for the uri before the cache loads it.
		write(MAP, new JSONObject().put(uri, item(false, "", "STOPPED", 400)));
		start();
		assertEquals(400, cache.getCacheItem(uri).progress);
		RecyclerView list = a.findViewById(R.id.recycler);
		// A tap on row 1 makes it current and starts playback.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		quiet(host);
		AudioService player = host.service(AudioService.class);
		// Advancing the main looper by 500 ms moves the player position to at least 500.
		shadowOf(a.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertTrue(player.getCurrentPosition() >= 500);
		// Restart must reset the saved progress to 0 and move the position back below 500.
		choose(a, 1, 18);
		quiet(host);
		assertEquals(0, cache.getCacheItem(uri).progress);
		assertTrue(player.getCurrentPosition() < 500);
	}

	@Test // the screen's own cache file is merged in and deleted; a second start loads audio_cache.dat back
	public void startAgain() throws Exception
	{
		// An empty file inside the cache directory, to be listed in the screen's own cache file as
		// already downloaded.
		File kept = new File(new AudioCacheMap(null).getDirectory(), "kept.ogg");
		kept.getParentFile().mkdirs();
		new FileOutputStream(kept).close();
		String keptUri = "http://127.0.0.1:8868/files/kept.ogg";
		write(own, new JSONObject().put(keptUri, item(true, kept.getPath(), "DOWNLOADED", 0)));
		start();
		// After start the screen's own file is gone, its entry having been taken into the shared
		// map.
		assertFalse(host.app.getFileStreamPath(own).exists());
		choose(a, 1, 12);
		quiet(host);
		// Destroying the activity and the cache service ends this run, so the next start() builds
		// a new Host that has to read the saved map.
		controller.pause().stop().destroy();
		cache.onDestroy();
		start();
		assertTrue(cache.isCached(uri) && cache.isCached(keptUri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
		assertEquals(kept.getPath(), cache.getFilePath(keptUri));
		assertEquals("downloaded", status(a, 1));
	}

	@Test // a cached file that is gone shows its row uncached: in a new process once audio_cache.dat has loaded, and on a reopen against the map already loaded
	public void syncClearsMissingFile() throws Exception
	{
		start();
		choose(a, 1, 12);
		quiet(host);
		File file = new File(cache.getFilePath(uri));
		controller.pause().stop().destroy();
		cache.onDestroy();
		// The cached file is removed while nothing is running, so only the next load can notice it
		// is missing.
		assertTrue(file.delete());
		start();
		assertFalse(cache.isCached(uri));
		assertEquals("", status(a, 1));
		choose(a, 1, 12);
		quiet(host);
		assertTrue(new File(cache.getFilePath(uri)).delete());
		// Second case: the same activity is stopped and restarted without a new Host, with the map
		// still loaded.
		controller.pause().stop();
		controller.restart().resume();
		quiet(host);
		assertFalse(cache.isCached(uri));
	}

	/**
	 * Builds one map entry with the same fields the cache writes.
	 */
	static JSONObject item(boolean cached, String path, String state, int progress) throws Exception
	{
		return new JSONObject().put("cached", cached).put("fileName", path).put("state", state).put("progress", progress);
	}

	void write(String file, JSONObject json) throws Exception
	{
		// getFileStreamPath points into the app's files directory, where the cache looks for MAP
		// and the screen's own file.
		try(FileOutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath(file)))
		{
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/** Settles the host and waits for the AsyncTasks (serial executor) until all is quiet. */
	static void quiet(Host host) throws Exception
	{
		// Each round settles the host and then waits for the AsyncTask serial executor to drain,
		// by queueing a FutureTask that can only run after the tasks queued before it. Four rounds
		// let work started by one round finish in the next, and the 20-second limit fails the test
		// instead of hanging it.
		for(int round = 0; round < 4; ++round)
		{
			host.settle();
			FutureTask<Void> done = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(done);
			done.get(20, TimeUnit.SECONDS);
		}
		host.settle();
	}

	static void receive(String action, Consumer<Intent> consumer)
	{
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				consumer.accept(intent);
			}
		}, filter(action));
	}

	static IntentFilter filter(String action)
	{
		IntentFilter filter = new IntentFilter(action);
		// The category must match broadcasts that add CATEGORY_DEFAULT, or the receiver gets
		// nothing.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	static RecyclerView.ViewHolder row(Activity a, int row)
	{
		// Layout at a fixed size ensures the row's view holder exists before it is looked up.
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		// Returns null when the row is not laid out.
		return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row);
	}

	static String status(Activity a, int row)
	{
		return ((TextView) row(a, row).itemView.findViewById(R.id.row_status)).getText().toString();
	}

	static MenuItem entry(Activity a, int row, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// createContextMenu runs the row's RowHolder.onCreateContextMenu, so the screen's entries
		// and the cache entries are both filled in.
		row(a, row).itemView.createContextMenu(menu);
		for(int i = 0; i < menu.size(); ++i)
		{
			// Returns the first entry of the group; groups 11 to 19 are the cache actions added by
			// PlaylistAdapter.
			if(menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	static boolean offers(Activity a, int row, int group)
	{
		return entry(a, row, group) != null;
	}

	static void choose(Activity a, int row, int group)
	{
		MenuItem item = entry(a, row, group);
		assertNotNull("group " + group + " offered", item);
		// The activity must report the selection as handled.
		assertTrue(a.onContextItemSelected(item));
	}
}
