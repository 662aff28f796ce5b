/*
 * Runs the same user-level playback checks against each of the three screens, driven by the
 * parameter table. Each row gives a screen class, its three track titles in row order, and the
 * remote address that sharing a row appends. Every test first calls open() to get a fresh Host,
 * the started activity and the AudioService it uses. It then drives the UI by clicks, row taps and
 * menu items, and asserts on both the service state and what the rows, labels and tints show. The
 * static helpers that reach rows, labels and the seek bar are also used by PlaybackRulesTest.
 */
package com.talmenix.bukuini.dwian868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackJobsTest
{
	/**
	 * The "{0}" pattern labels each run with the screen name in the first column; the constructor
	 * ignores that name and keeps the class itself.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {
				{ "Audio510394", Audio510394.class, new String[] { "Morning Tune", "Dusk", "Stars" },
						"http://127.0.0.1:8868/files/dusk.ogg" },
				{ "Audio510491", Audio510491.class, new String[] { "Noon Tune", "Harbour Sounds", "Bukuini Radio" },
						"http://127.0.0.1:8868/files/harbour.ogg" },
				{ "Audio510493", Audio510493.class, new String[] { "Night Tune", "Rain", "Bukuini Radio" },
						"http://127.0.0.1:8868/files/rain.ogg" } });
	}

	private final Class<? extends Activity> screen;
	private final String[] titles;
	private final String remote;
	/**
	 * These four stay null until open() runs, so every test must call open() before touching them.
	 */
	Host host;
	ActivityController<? extends Activity> controller;
	Activity activity;
	AudioService service;

	public PlaybackJobsTest(String name, Class<? extends Activity> screen, String[] titles, String remote)
	{
		this.screen = screen;
		this.titles = titles;
		this.remote = remote;
	}

	/**
	 * Each call replaces all four fields, which lets shuffleAndRepeat start the screen a second
	 * time and check what was stored.
	 */
	void open()
	{
		host = new Host();
		controller = host.start(screen);
		activity = controller.get();
		service = host.service(AudioService.class);
	}

	// A tapped row plays; title, times, seek bar and row marks follow the service
	@Test
	public void tappedRowPlays()
	{
		open();
		tap(activity, 1);
		host.settle();
		assertTrue(service.isPlaying());
		assertEquals(titles[1], service.getCurrentItem().title);
		assertEquals(titles[1], text(activity, R.id.track_title));
		// The total reads 0:01 and the seek-bar maximum is 1000 because the bar is scaled in
		// milliseconds: a later progress of 400 reads back as a position of 400, and TimeFormatter
		// turns 1000 ms into 0:01 where 999 ms would still be 0:00.
		assertEquals("0:01", text(activity, R.id.time_total));
		assertEquals(1000, seekBar(activity).getMax());
		assertEquals("playing", status(activity, 1));
		// Rows that are neither selected nor playing show an empty status.
		assertEquals("", status(activity, 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	// Play starts the first track, pause blinks the elapsed time, play resumes, a drag seeks, stop
	@Test
	public void pausePlaySeekStop()
	{
		open();
		click(R.id.play);
		assertEquals("playing", status(activity, 0));
		// Moving the main looper clock 300 ms lets the playing position reach at least 300 before
		// the pause, which the resume check below relies on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		click(R.id.pause);
		int at = service.getCurrentPosition();
		assertTrue(service.isPaused());
		assertEquals("paused", status(activity, 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		// While paused, the elapsed time blinks on a 500 ms step: hidden after the first half
		// second, shown again after the next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		// Resuming continues from the paused position instead of restarting at zero.
		assertTrue(service.getCurrentPosition() >= at && at >= 300);
		assertEquals(View.VISIBLE, time.getVisibility());
		SeekBar bar = seekBar(activity);
		// Calling the listener with fromUser set to true acts like a drag, and the service is
		// expected to seek to the progress value.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 400, true);
		host.settle();
		assertEquals(400, service.getCurrentPosition());
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.settle();
		assertTrue(service.isStopped());
		assertEquals("No track", text(activity, R.id.track_title));
		// After stop, the first row reads "current" rather than empty, so the selection stays on
		// the track that had been playing.
		assertEquals("current", status(activity, 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	// A screen left while paused stops blinking its elapsed time
	@Test
	public void leavingWhilePausedStopsBlinking()
	{
		open();
		click(R.id.play);
		click(R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		// After the screen is destroyed, the recorded visibility must hold through another 500 ms;
		// a blink still running would flip it.
		controller.pause().stop().destroy();
		int visibility = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(visibility, time.getVisibility());
	}

	// Next and previous move the selection while stopped and change the playing track
	@Test
	public void nextAndPrevious()
	{
		open();
		// Two nexts on a fresh screen mark row 1, not row 2, and a previous returns to row 0; none
		// of these steps starts playback.
		click(R.id.next);
		click(R.id.next);
		assertEquals("current", status(activity, 1));
		click(R.id.prev);
		assertEquals("current", status(activity, 0));
		assertTrue(service.isStopped());
		// Next from row 0 selects row 1, so play starts the second title; while playing, next and
		// previous switch the playing track itself.
		click(R.id.next);
		click(R.id.play);
		assertEquals(titles[1], service.getCurrentItem().title);
		click(R.id.next);
		assertTrue(service.isPlaying());
		assertEquals(titles[2], text(activity, R.id.track_title));
		assertEquals("playing", status(activity, 2));
		click(R.id.prev);
		assertEquals(titles[1], service.getCurrentItem().title);
		assertEquals("playing", status(activity, 1));
	}

	// Shuffle and repeat from the buttons (toasts, tints) and the menu (checked items), stored
	@Test
	public void shuffleAndRepeat()
	{
		open();
		// The repeat button cycles through off, one and all, then back to off, toasting each mode,
		// while the shuffle button toggles on and off.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(tint(Color.WHITE), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertTrue(checked(R.id.repeat_mode_all) && checked(R.id.shuffle_mode_on));
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(tint(0xB3FFFFFF), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertTrue(checked(R.id.repeat_mode_single) && checked(R.id.shuffle_mode_on));
		// The new Host started by open() must show the modes again, so they come back from storage
		// rather than from the finished activity.
		activity.finish();
		open();
		assertEquals(tint(Color.WHITE), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertTrue(checked(R.id.repeat_mode_single) && checked(R.id.shuffle_mode_on));
	}

	// Share a row (context menu group 4) and share what is playing (options menu)
	@Test
	public void share()
	{
		open();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Bukuini Audio", sent());
		// For a context item, the item id carries the row position and group 4 picks sharing, so
		// this shares row 1.
		RoboMenuItem item = new RoboMenuItem(1);
		item.setGroupId(4);
		activity.onContextItemSelected(item);
		// A shared row carries its remote address. Sharing from the options menu gives the generic
		// text when nothing plays, and only the title once a track plays.
		assertEquals("Listening to " + titles[1] + " " + remote, sent());
		tap(activity, 0);
		host.settle();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to " + titles[0], sent());
	}

	// "Go to current track" shows its toast; up finishes the screen (no parent screen)
	@Test
	public void gotoCurrentTrackAndUp()
	{
		open();
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		// With no parent screen declared, up finishes this activity and starts nothing.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// The controls take the toolbar theme's text colours
	@Test
	public void controlsTakeToolbarColours()
	{
		open();
		for(int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
		{
			assertEquals(tint(Color.WHITE), ((ImageView) activity.findViewById(id)).getColorFilter());
		}
		assertEquals(tint(0xB3FFFFFF), ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
		assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
	}

	/**
	 * Builds a fresh menu and runs both create and prepare on it, so the check marks reflect the
	 * current modes.
	 */
	private boolean checked(int id)
	{
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isChecked();
	}

	private String sent()
	{
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call pairs with
		// exactly one share action.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		host.settle();
	}

	/**
	 * assertEquals compares these filters by colour and mode, not by identity.
	 */
	static PorterDuffColorFilter tint(int color)
	{
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static SeekBar seekBar(Activity activity)
	{
		return activity.findViewById(R.id.seekbar);
	}

	/**
	 * Measures and lays out the whole window at 1080 by 1920 so the RecyclerView binds its rows;
	 * without layout, findViewHolderForAdapterPosition finds no holder, and only rows that fit in
	 * that height can be reached.
	 */
	static View row(Activity activity, int position)
	{
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	static void tap(Activity activity, int position)
	{
		row(activity, position).performClick();
	}

	/**
	 * The status label reads "", "current", "playing" or "paused", with ", downloaded" appended
	 * once the file is cached.
	 */
	static String status(Activity activity, int position)
	{
		return ((TextView) row(activity, position).findViewById(R.id.row_status)).getText().toString();
	}
}
