/*
 * Checks the playback service's own rules: how a track end advances under repeat and shuffle,
 * which broadcasts it sends, how times are formatted, how a screen reacts after the service takes
 * up another playlist, and download-and-play. Each test instance has one Host. open() starts a
 * screen and refreshes the service reference. trackEnd() moves the clock past one track length to
 * force a completion, then reports either the playing title or the state name.
 */
package com.talmenix.bukuini.dwian868;

import static com.talmenix.bukuini.dwian868.PlaybackJobsTest.status;
import static com.talmenix.bukuini.dwian868.PlaybackJobsTest.tap;
import static com.talmenix.bukuini.dwian868.PlaybackJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest
{
	private Host host = new Host();
	private AudioService service;

	private Activity open(Class<? extends Activity> screen)
	{
		Activity activity = host.start(screen).get();
		service = host.service(AudioService.class);
		return activity;
	}

	private String trackEnd()
	{
		// The extra 10 ms makes sure the track's completion time has passed, not merely been
		// reached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 10));
		host.settle();
		return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
	}

	// Rule: at a track's end the service advances by the repeat mode (off, one, all)
	@Test
	public void trackEndAdvancesByRepeatMode()
	{
		// Traced with repeat off, starting at Dusk: ends go to Stars, then stop with row 2 left
		// current. Repeat one from Morning Tune replays it from near zero. Repeat all from Stars
		// wraps to Morning Tune, then Dusk.
		Activity activity = open(Audio510394.class);
		tap(activity, 1);
		host.settle();
		assertEquals("Stars", trackEnd());
		assertEquals("Stars", text(activity, R.id.track_title));
		assertEquals("playing", status(activity, 2));
		assertEquals("Stopped", trackEnd());
		assertEquals("current", status(activity, 2));
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		tap(activity, 0);
		host.settle();
		assertEquals("Morning Tune", trackEnd());
		assertEquals("Morning Tune", trackEnd());
		assertTrue(service.getCurrentPosition() < Host.TRACK_MILLIS / 2);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		tap(activity, 2);
		host.settle();
		assertEquals("Morning Tune", trackEnd());
		assertEquals("Dusk", trackEnd());
	}

	// Rule: with shuffle on, track ends follow the shuffled order (each track once, then stop)
	@Test
	public void trackEndFollowsShuffleOrder()
	{
		Activity activity = open(Audio510394.class);
		String next = null;
		// The shuffled order is random, so each attempt restarts Morning Tune and reshuffles by
		// turning shuffle off and on, up to 50 times, until Stars comes next; the rest must then
		// be Dusk and a stop.
		for(int attempt = 0; (attempt < 50) && !"Stars".equals(next); ++attempt)
		{
			tap(activity, 0);
			host.settle();
			shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
			shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
			next = trackEnd();
		}
		assertEquals("Stars", next);
		assertEquals("Dusk", trackEnd());
		assertEquals("Stopped", trackEnd());
	}

	// Rule: the service tells its states, texts, position, track changes and errors by broadcast
	@Test
	public void serviceBroadcastsStates()
	{
		final List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for(String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
				"TRACK_CHANGED", "ERROR" })
		{
			filter.addAction("com.talmenix.bukuini.dwian868.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Bundle extras = intent.getExtras();
				// The prefix ending in "broadcast." is 40 characters long, so substring(40) leaves
				// the bare action name. The first extra's value is appended when there is one;
				// TRACK_CHANGED carries none.
				heard.add(intent.getAction().substring(40)
						+ (extras == null ? "" : " " + extras.get(extras.keySet().iterator().next())));
			}
		}, filter);
		Activity activity = open(Audio510491.class);
		tap(activity, 1);
		host.settle();
		activity.findViewById(R.id.pause).performClick();
		host.settle();
		SeekBar bar = PlaybackJobsTest.seekBar(activity);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 300, true);
		activity.findViewById(R.id.play).performClick();
		host.settle();
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.settle();
		// The seek made while paused is broadcast as a position of 300 before playback resumes,
		// and stopping clears the now-playing text to empty.
		assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Harbour Sounds, TRACK_CHANGED, "
				+ "STATE_CHANGED Playing, STATE_CHANGED Paused, POSITION_CHANGED 300, STATE_CHANGED Playing, "
				+ "STATE_CHANGED Stopped, NOW_PLAYING_TEXT_CHANGED ]", heard.toString());
		heard.clear();
		// Registering an IOException for the stream source makes preparing row 2 fail; the error
		// text must reach both the broadcast and the title field, and the service must end
		// stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8868/stream"), new IOException());
		tap(activity, 2);
		host.settle();
		assertEquals("Unable to play Bukuini Radio", text(activity, R.id.track_title));
		assertTrue(heard.toString(), heard.contains("ERROR Unable to play Bukuini Radio"));
		assertTrue(service.isStopped());
	}

	// Rule: times show as m:ss
	@Test
	public void timesShowAsMinutesAndSeconds()
	{
		// Milliseconds are truncated to whole seconds, so 999 is 0:00, and minutes never roll over
		// into hours, so 72 minutes is 72:00.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("72:00", TimeFormatter.format(72 * 60000));
	}

	// A playlist the service drops shows no playing track when its screen comes back
	@Test
	public void droppedPlaylistShowsNoPlayingMark()
	{
		// The first screen plays its row 0 and is stopped, a second screen then plays its own
		// list, and on restart the first screen must show its row 0 as current rather than
		// playing.
		ActivityController<Audio510491> first = host.start(Audio510491.class);
		tap(first.get(), 0);
		host.settle();
		first.pause().stop();
		tap(open(Audio510493.class), 0);
		host.settle();
		first.restart();
		host.settle();
		assertEquals("current", status(first.get(), 0));
	}

	// Through the playback service: download-and-play (group 11) from a screen whose playlist the
	// service doesn't hold: it sends the load intent and, once handed the playlist, plays the file
	@Test
	public void downloadAndPlayLoadsThePlaylistFirst()
	{
		final List<DataSource> sources = new ArrayList<>();
		// Records every data source the media player is given and reports TRACK_MILLIS as its
		// length, so playback can go on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
		});
		tap(open(Audio510491.class), 0);
		host.settle();
		Activity activity = open(Audio510394.class);
		// For rows 1 and 2, the last source handed to the player must be the cache file mapped to
		// the item's uri, so download-and-play plays the local copy.
		for(int row = 1; row <= 2; ++row)
		{
			RoboMenuItem item = new RoboMenuItem(row);
			item.setGroupId(11);
			activity.onContextItemSelected(item);
			host.settle();
			assertEquals("playing, downloaded", status(activity, row));
			String url = service.getCurrentItem().uri;
			assertEquals(DataSource.toDataSource(AudioCacheService.getCacheMap("audio_cache.dat").getPath(url)),
					sources.get(sources.size() - 1));
		}
		// After both rows, the now-playing text is the title of row 2, the last one started.
		assertEquals("Stars", service.getNowPlayingText());
	}
}
