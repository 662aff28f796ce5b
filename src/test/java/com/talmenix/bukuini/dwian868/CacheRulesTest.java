/*
 * Tests the audio cache through the service the shared Host builds. Each test first creates a
 * Host, takes its AudioCacheService, selects the cache file MAP and settles. It then drives the
 * service with download, cancelDownload, setCurrentCache or requestLoad and waits with quiet,
 * which comes from CacheJobsTest like receive, FD, MAP and item. The asserts read back item
 * states, broadcast extras gathered by receive, files on disk, and whether the download
 * notification is still posted.
 */
package com.talmenix.bukuini.dwian868;

import static com.talmenix.bukuini.dwian868.CacheItem.CacheState.*;
import static com.talmenix.bukuini.dwian868.CacheJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest
{
	/**
	 * A and B are tracks the server started by Host holds under files/, so their downloads run to
	 * DOWNLOADED; refusedAnswers builds other paths on the same root.
	 */
	private static final String SERVER = "http://127.0.0.1:8868/", A = SERVER + "files/dusk.ogg", B = SERVER + "files/stars.ogg";
	private Host host;
	private AudioCacheService cache;
	private NotificationManager nm;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		cache = host.service(AudioCacheService.class);
		nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A cache file is chosen before every test and settled, so its load has finished before
		// the test begins, and updaterAfterSwitch can read MAP back from disk.
		cache.setCurrentCache(MAP);
		host.settle();
	}

	private boolean notified()
	{
		// The notification stays posted while downloads are counted as active, so its absence
		// shows that the count fell back to zero.
		return shadowOf(nm).getNotification(R.id.audio_download_notification) != null;
	}

	@Test // AudioCacheMap: merge keeps the item further towards a local file, status told on real changes, numbered paths, JSON round trip
	public void mapRules() throws Exception
	{
		AudioCacheMap mine = new AudioCacheMap(null), other = new AudioCacheMap(null);
		List<String> told = new ArrayList<>();
		mine.statusCallback = (key, state) -> told.add(key + state);
		// The second QUEUED changes nothing, so statusCallback is told only once, and the expected
		// list holds a single "qQUEUED".
		mine.setState("q", QUEUED);
		mine.setState("q", QUEUED);
		mine.setState("d", DOWNLOADING);
		mine.setProgress("d", 5);
		mine.setState("t", ERROR);
		mine.setProgress("t", 2);
		mine.setState("c", DOWNLOADING);
		// For each key, other is either ahead of or behind mine: q is further on in other, d and t
		// are further on in mine, c is cached only in other, and n exists only in other.
		other.setState("q", DOWNLOADING);
		other.setState("d", QUEUED);
		other.setState("t", STOPPED);
		other.setCached("c", true);
		other.setPath("c", "/x/c.ogg");
		other.setState("n", NONE);
		// mergeFrom calls no statusCallback: told still holds just the four entries from mine's
		// own setState calls.
		mine.mergeFrom(other);
		assertEquals(Arrays.asList("qQUEUED", "dDOWNLOADING", "tERROR", "cDOWNLOADING"), told);
		assertEquals(DOWNLOADING, mine.getState("q"));
		// d keeps mine's DOWNLOADING item, so its progress of 5 survives the merge with other's
		// QUEUED.
		assertEquals(5, mine.getItem("d").progress);
		assertEquals(ERROR, mine.getState("t"));
		assertTrue(mine.isCached("c") && mine.hasItem("n"));
		File dir = new File(mine.getDirectory());
		dir.mkdirs();
		new File(dir, "a_b.ogg").createNewFile();
		// The last URL segment "a%20b.ogg" becomes a_b.ogg, which already exists in the directory,
		// so createPath adds the prefix 1_.
		assertEquals(new File(dir, "1_a_b.ogg").getPath(), mine.createPath("http://h/x/a%20b.ogg"));
		mine.setPath("q", new File(dir, "1_a_b.ogg").getPath());
		// 1_a_b.ogg was never created on disk, yet the next path is 2_: a path held by an item
		// counts as taken, just as an existing file does.
		assertEquals(new File(dir, "2_a_b.ogg").getPath(), mine.createPath("http://h/y/a%20b.ogg"));
		// A URL with no last segment falls back to the name "audio".
		assertEquals(new File(dir, "audio").getPath(), mine.createPath("http://h/"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mine.write(out);
		AudioCacheMap back = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()), null);
		for(String key : new String[]{"q", "d", "t", "c", "n"})
		{
			CacheItem was = mine.getItem(key), is = back.getItem(key);
			// The round trip must keep cached, fileName, state and progress for every key,
			// including n with state NONE.
			assertEquals(Arrays.asList(was.cached, was.fileName, was.state, was.progress),
					Arrays.asList(is.cached, is.fileName, is.state, is.progress));
		}
		try
		{
			// A number where "cached" expects a boolean makes read throw IOException instead of
			// returning a map.
			AudioCacheMap.read(new ByteArrayInputStream("{\"q\":{\"cached\":1}}".getBytes()), null);
			fail();
		}
		catch(IOException expected)
		{
		}
	}

	@Test // state transitions and the active-download count: a repeated request is counted once, the notification ends with the last download, also when none could start
	public void statesAndCount() throws Exception
	{
		List<String> states = new ArrayList<>();
		List<Boolean> shown = new ArrayList<>();
		receive(AudioCacheService.BROADCAST_STATUS_CHANGE, i -> {
			if(A.equals(i.getStringExtra(AudioCacheService.EXTRA_FILE))) states.add(i.getStringExtra(AudioCacheService.EXTRA_STATUS));
		});
		// shown records, on each DOWNLOADED broadcast, whether the notification is still up. The
		// expected [true, false] means it goes only with the second finish. If the repeated A had
		// been counted twice, the count would not reach zero after the second finish and the
		// notification would stay up.
		receive(FD + "DOWNLOADED", i -> shown.add(notified()));
		// All three requests are accepted, but the repeated A must not queue a second download.
		assertTrue(cache.download(A) && cache.download(A) && cache.download(B));
		quiet(host);
		// A passes through each state once: one QUEUED, despite being requested twice.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
		assertEquals(Arrays.asList(true, false), shown);
		// With no active network, download returns false and must not leave the count raised, so
		// no notification remains.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.download(SERVER + "files/rain.ogg"));
		assertFalse(notified());
	}

	@Test // FileDownloader refuses a text/html answer and a 404 (ERROR, no file), accepts other types; the count still ends
	public void refusedAnswers() throws Exception
	{
		List<String> errors = new ArrayList<>();
		receive(AudioCacheService.BROADCAST_ERROR, i -> errors.add(i.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE)));
		// The three answers are an HTML page from the server root, a file the server does not
		// have, and a playlist that is neither HTML nor audio but is still accepted.
		String html = SERVER + "7.html", missing = SERVER + "files/none.ogg", list = SERVER + "playlists/evening.m3u";
		cache.download(html);
		cache.download(missing);
		cache.download(list);
		quiet(host);
		assertEquals(Arrays.asList(ERROR, ERROR, DOWNLOADED), Arrays.asList(cache.getCacheItem(html).state,
				cache.getCacheItem(missing).state, cache.getCacheItem(list).state));
		// The refused HTML answer leaves no file at its path, and neither refused URL counts as
		// cached.
		assertFalse(new File(cache.getFilePath(html)).exists() || cache.isCached(html) || cache.isCached(missing));
		// The error order follows the request order: the text/html refusal first, then the 404.
		assertTrue(errors.get(0).contains("text/html") && errors.get(1).contains("404"));
		assertFalse(notified());
	}

	@Test // FileDownloader's CANCEL stops a running download (the endless live stream) and removes the partial file
	public void cancelRunning() throws Exception
	{
		String stream = SERVER + "stream";
		cache.download(stream);
		// deliver is used instead of quiet, because the stream never ends and waiting for the
		// worker would block.
		host.deliver();
		// Polls for up to 500 × 10 ms, running the main looper each time, until the stream is
		// DOWNLOADING, so that the cancel hits a running download rather than a queued one.
		for(int i = 0; i < 500 && cache.getCacheItem(stream).state != DOWNLOADING; ++i)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		cache.cancelDownload(stream);
		quiet(host);
		assertEquals(CANCELLED, cache.getCacheItem(stream).state);
		assertFalse(new File(cache.getFilePath(stream)).exists() || notified());
	}

	@Test // a download that ends after a switch to another cache file is recorded by AudioCacheUpdater in its own file
	public void updaterAfterSwitch() throws Exception
	{
		cache.download(A);
		// The switch happens before quiet lets A's download run, so the download ends while
		// other.dat is the current file.
		cache.setCurrentCache("other.dat");
		quiet(host);
		// MAP is read straight from disk: the finished item must be saved there with its file,
		// even though MAP is no longer current.
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(MAP).toPath()), "UTF-8"));
		assertTrue(saved.getJSONObject(A).getBoolean("cached"));
		assertEquals("DOWNLOADED", saved.getJSONObject(A).getString("state"));
		assertTrue(new File(saved.getJSONObject(A).getString("fileName")).exists());
		// The current map, now loaded from other.dat, must not hold A.
		assertFalse(cache.hasItem(A) || notified());
	}

	@Test // the first cache file chosen keeps the items gathered before it, merged with what the file holds
	public void firstCacheFileKeepsEarlierItems() throws Exception
	{
		// first.dat starts out with only B, as a STOPPED item.
		Files.write(host.app.getFileStreamPath("first.dat").toPath(),
				new JSONObject().put(B, item(false, "", "STOPPED", 0)).toString().getBytes());
		// Built apart from Host, this service has no cache file chosen yet, so A's ERROR is set on
		// a map that exists before the first file.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setItemStatus(A, ERROR);
		fresh.setCurrentCache("first.dat");
		quiet(host);
		assertEquals(ERROR, fresh.getCacheItem(A).state);
		assertEquals(STOPPED, fresh.getCacheItem(B).state);
	}

	@Test // AudioCacheLoader: a missing merge file is marked and not asked for again; a broken one leaves the map alone
	public void loaderErrors() throws Exception
	{
		cache.setItemStatus(A, STOPPED);
		cache.requestLoad("gone.dat");
		quiet(host);
		// A missing file is recorded in the shared preferences under "notfound_" plus its name.
		assertTrue(host.app.getSharedPreferences(AudioCacheService.PREF_NAME, 0).getBoolean("notfound_gone.dat", false));
		cache.requestLoad("gone.dat");
		// The second request for the marked name starts no service at all.
		assertNull(shadowOf(host.app).peekNextStartedService());
		// "{" is JSON cut short, so the load fails while parsing.
		Files.write(host.app.getFileStreamPath("bad.dat").toPath(), "{".getBytes());
		cache.requestLoad("bad.dat");
		quiet(host);
		assertEquals(STOPPED, cache.getCacheItem(A).state);
		// After the broken load, the service still uses the same map object that is registered for
		// MAP.
		assertSame(cache.cacheMap, AudioCacheService.getCacheMap(MAP));
	}
}
