/*
 * Exercises Playlist directly: stepping through tracks under the repeat and shuffle modes, saving
 * and reading back the JSON file, a remote playlist that can't be expanded, the comparisons the
 * screens rely on, and the cache entries a row's context menu offers. playlist() builds lists with
 * a null context, using each name as the item's uri, title and description alike, so indexes and
 * uris can be checked against one another.
 */
package com.talmenix.bukuini.dwian868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static com.talmenix.bukuini.dwian868.Playlist.AdvanceReason.COMPLETED;
import static com.talmenix.bukuini.dwian868.Playlist.AdvanceReason.MANUAL;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist playlist(String id, Playlist.ShuffleMode shuffle, String... titles)
	{
		// The path given here reads back as audioFolder, as the save-and-read test shows.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
		builder.path = id;
		builder.shuffleMode = shuffle;
		String[] types = new String[titles.length];
		Arrays.fill(types, "asset");
		return builder.addTracks(titles, titles, titles, types).build();
	}

	/**
	 * Every step must succeed; the walk fails at once if next returns false.
	 */
	private static List<Integer> walk(Playlist playlist, int steps)
	{
		List<Integer> visited = new ArrayList<>();
		for(int i = 0; i < steps; ++i)
		{
			assertTrue(playlist.next(MANUAL));
			visited.add(playlist.getCurrentIndex());
		}
		return visited;
	}

	// Next/previous (controls and track end) under each repeat mode, in sequence and shuffled
	@Test
	public void nextAndPreviousFollowShuffleAndRepeatModes()
	{
		Playlist p = playlist("a/b", Playlist.ShuffleMode.SEQUENTIAL, "w.ogg", "x.ogg", "y.ogg", "z.ogg");
		// A fresh sequential list has no current track, so the first next lands on 0. With repeat
		// off at the last track, both manual and completion next fail and leave the index at 3.
		assertEquals(Arrays.asList(0, 1, 2, 3), walk(p, 4));
		assertFalse(p.next(MANUAL));
		assertFalse(p.next(COMPLETED));
		assertEquals(3, p.getCurrentIndex());
		// Under ONE_TRACK, a completion replays index 3 while a manual next wraps to 0.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.next(COMPLETED));
		assertEquals(3, p.getCurrentIndex());
		assertTrue(p.next(MANUAL));
		assertEquals(0, p.getCurrentIndex());
		// With repeat off, previous fails at index 0; under ALL_TRACKS it wraps to 3, and a
		// completion at 3 wraps to 0.
		p.repeatMode = Playlist.RepeatMode.OFF;
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.previous());
		assertEquals(3, p.getCurrentIndex());
		assertTrue(p.next(COMPLETED));
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(2);
		// Shuffling from index 2 starts the order there, so the walk visits the other three once
		// each. Previous then retraces the order backwards to 2, and with repeat all it wraps to
		// the last shuffled track.
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		List<Integer> order = walk(p, 3);
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 3)), new HashSet<>(order));
		assertFalse(p.next(COMPLETED));
		for(int k = 1; k >= 0; --k)
		{
			assertTrue(p.previous());
			assertEquals((int) order.get(k), p.getCurrentIndex());
		}
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		assertEquals("y.ogg", p.getItem(2).uri);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.previous());
		assertEquals((int) order.get(2), p.getCurrentIndex());
		// A playlist with no tracks has nothing to move to.
		assertFalse(playlist("a/c", Playlist.ShuffleMode.SEQUENTIAL).next(MANUAL));
		// split("") gives the twelve single letters, and a shuffled walk over twelve tracks
		// matches the sequential 0 to 11 only once in 12! orders; setting SHUFFLE without calling
		// shuffle() still yields a permutation.
		String[] names = "abcdefghijkl".split("");
		Playlist loaded = playlist("a/d", Playlist.ShuffleMode.SEQUENTIAL, names);
		loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<Integer> played = walk(loaded, names.length);
		assertEquals(names.length, new HashSet<>(played).size());
		assertNotEquals(walk(playlist("a/d", Playlist.ShuffleMode.SEQUENTIAL, names), names.length), played);
	}

	// The saved JSON file gives back the whole playlist; a missing file is NOT_FOUND's case, a broken one fails
	@Test
	public void savedPlaylistReadsBackWhole() throws Exception
	{
		Playlist p = playlist("Audio510394/list", Playlist.ShuffleMode.SHUFFLE, "w.ogg", "x.ogg", "y.ogg", "z.ogg");
		p.title = "Evening";
		p.ownerClassName = "Owner";
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.getItem(1).artist = "Ann";
		p.getItem(1).type = AudioItem.ItemType.STREAM;
		p.setCurrentIndex(1);
		new Playlist.PlaylistLoader(p).save(context, "t.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "t.json");
		// open() reads only the stored timestamp, which must be within a minute of now; read()
		// then builds the playlist.
		assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
		Playlist back = loader.read(context);
		// prepareComparison is called before matches here and in playlistComparisons, and again
		// there after an item's title changes.
		Playlist.prepareComparison();
		assertTrue(back.matches(p));
		assertTrue(back.hasSameOrder(p));
		assertEquals(Arrays.asList("Evening", "Owner", "Audio510394/list", "Ann", "x.ogg", "x.ogg"), Arrays.asList(
				back.title, back.ownerClassName, back.audioFolder, back.getItem(1).artist, back.getItem(1).title,
				back.getItem(1).description));
		assertEquals(AudioItem.ItemType.STREAM, back.getItem(1).type);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
		assertEquals(1, back.getCurrentIndex());
		try
		{
			new Playlist.PlaylistLoader().open(context, "none.json");
			fail();
		}
		catch(FileNotFoundException expected)
		{
		}
		// A file holding only a timestamp still opens, but read throws an IOException and leaves
		// the loader marked as failed.
		Files.write(context.getFileStreamPath("t.json").toPath(), "{\"timestamp\":1}".getBytes(StandardCharsets.UTF_8));
		loader = new Playlist.PlaylistLoader();
		loader.open(context, "t.json");
		try
		{
			loader.read(context);
			fail();
		}
		catch(IOException expected)
		{
			assertTrue(loader.hasFailed());
		}
	}

	// Expansion: a remote playlist the server lacks fails the build, so the manager reports ERROR_EXPANDING
	@Test
	public void missingRemotePlaylistFailsExpansion()
	{
		new Host();
		// build returns null when a track of type playlist can't be fetched, so nothing
		// half-expanded comes back.
		assertNull(new Playlist.PlaylistBuilder("a/e", "E").addTracks(new String[] { "w.ogg", "http://127.0.0.1:8868/playlists/none.m3u" },
				new String[] { "W", "N" }, new String[] { "", "" }, new String[] { "asset", "playlist" }).build());
	}

	// What the screens compare: same playlist by id, same items (after prepareComparison), same play order
	@Test
	public void playlistComparisons()
	{
		// Only the first screen's track arrays count as expandable.
		assertTrue(Playlist.isExpandable(context, R.array.Audio510394_track_types, R.array.Audio510394_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio510491_track_types, R.array.Audio510491_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio510493_track_types, R.array.Audio510493_track_files));
		Playlist a = playlist("s/1", Playlist.ShuffleMode.SEQUENTIAL, "w.ogg", "x.ogg", "y.ogg", "z.ogg");
		Playlist b = playlist("s/1", Playlist.ShuffleMode.SEQUENTIAL, "w.ogg", "x.ogg", "y.ogg", "z.ogg");
		// isSameAs compares only the path, while matches also compares the current index and item
		// fields, and hasSameOrder compares the play order.
		assertTrue(a.isSameAs(b));
		assertFalse(a.isSameAs(null));
		assertFalse(a.isSameAs(playlist("s/2", Playlist.ShuffleMode.SEQUENTIAL, "w.ogg", "x.ogg", "y.ogg", "z.ogg")));
		Playlist.prepareComparison();
		assertTrue(a.matches(b));
		assertTrue(a.hasSameOrder(b));
		b.setCurrentIndex(1);
		assertFalse(a.matches(b));
		a.setCurrentIndex(1);
		assertTrue(a.matches(b));
		b.getItem(2).title = "Other";
		Playlist.prepareComparison();
		assertFalse(a.matches(b));
		assertFalse(a.matches(playlist("s/1", Playlist.ShuffleMode.SEQUENTIAL, "w.ogg", "x.ogg", "y.ogg")));
		b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Reshuffles up to 50 times until the order differs from the sequential one; indexOf looks
		// up by uri and is unaffected by the shuffle.
		for(int i = 0; (i < 50) && a.hasSameOrder(b); ++i) b.shuffle();
		assertFalse(a.hasSameOrder(b));
		assertEquals(2, b.indexOf("y.ogg"));
		assertEquals(-1, b.indexOf("q.ogg"));
	}

	/**
	 * Builds the row's context menu, keeps only groups 11 and above, and requires each kept item's
	 * id to be the row position.
	 */
	private static Set<Integer> cacheEntries(Activity screen, int row)
	{
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		recycler.getChildAt(row).createContextMenu(menu);
		Set<Integer> groups = new TreeSet<>();
		for(int i = 0; i < menu.size(); ++i)
		{
			if(menu.getItem(i).getGroupId() < 11) continue;
			assertEquals(row, menu.getItem(i).getItemId());
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	private static Set<Integer> set(Integer... groups)
	{
		return new TreeSet<>(Arrays.asList(groups));
	}

	// A row's context menu offers the download-cache entries (groups 11-19) that fit its item, play and cache state
	@Test
	public void rowMenuOffersCacheEntriesByRowState()
	{
		Host host = new Host();
		Activity screen = host.start(Audio510491.class).get();
		// Laying the list out first makes getChildAt return row views.
		PlaylistJobsTest.rows(screen);
		// Idle rows 0 and 2 offer only group 14, while row 1 also offers 11 and 12. Playing row 0
		// gives 16, 17 and 18, paused gives 15, 17 and 18, and stopped gives 14 and 18.
		assertEquals(set(14), cacheEntries(screen, 0));
		assertEquals(set(11, 12, 14), cacheEntries(screen, 1));
		assertEquals(set(14), cacheEntries(screen, 2));
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
		host.settle();
		assertEquals(set(16, 17, 18), cacheEntries(screen, 0));
		screen.findViewById(R.id.pause).performClick();
		host.settle();
		assertEquals(set(15, 17, 18), cacheEntries(screen, 0));
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle();
		assertEquals(set(14, 18), cacheEntries(screen, 0));
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = "http://127.0.0.1:8868/files/harbour.ogg";
		// Marking row 1 as downloading adds group 13. Setting the flag and marking it downloaded
		// leaves 14 and 19.
		cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADING);
		assertEquals(set(11, 12, 13, 14), cacheEntries(screen, 1));
		cache.setItemFlag(uri, true);
		cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
		assertEquals(set(14, 19), cacheEntries(screen, 1));
	}
}
