/*
 * For each screen, checks that a fresh start lists exactly that screen's track titles in order. It
 * also checks that shuffle and repeat chosen in the options menu survive the screen's destruction,
 * coming back in the service's playlist and in the repeat icon. rows() is also used by
 * PlaylistRulesTest to lay out the list.
 */
package com.talmenix.bukuini.dwian868;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistJobsTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {
				{ "Audio510394", Arrays.asList("Morning Tune", "Dusk", "Stars") },
				{ "Audio510491", Arrays.asList("Noon Tune", "Harbour Sounds", "Bukuini Radio") },
				{ "Audio510493", Arrays.asList("Night Tune", "Rain", "Bukuini Radio") } });
	}

	private final Class<? extends Activity> screen;
	private final List<String> titles;

	public PlaylistJobsTest(String screen, List<String> titles) throws ClassNotFoundException
	{
		// Looks up the screen class by name in this test's package; a misspelt name fails the
		// constructor with ClassNotFoundException.
		this.screen = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
		this.titles = titles;
	}

	/** The titles of the rows the screen's list shows. */
	static List<String> rows(Activity activity)
	{
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Measuring and laying out the list at a fixed size makes it create its child views; only
		// rows that fit in that height are read, so all expected rows must fit.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 1920);
		List<String> rows = new ArrayList<>();
		for(int i = 0; i < recycler.getChildCount(); ++i)
		{
			rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return rows;
	}

	// The started screen lists its own tracks (the expandable one after expanding its playlist)
	@Test
	public void listShowsTheScreensTracks()
	{
		assertEquals(titles, rows(new Host().start(screen).get()));
	}

	// Shuffle and repeat modes chosen in the options menu are restored by the next start
	@Test
	public void modesStoredAndRestoredAcrossRestart()
	{
		ActivityController<? extends Activity> first = new Host().start(screen);
		shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_single);
		// The second start uses a fresh Host, so the modes can only come from what the first
		// screen stored.
		first.pause().stop().destroy();
		Host host = new Host();
		Activity activity = host.start(screen).get();
		Playlist playing = host.service(AudioService.class).getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
		// Shuffle changes the play order only; the list keeps showing the tracks in their stored
		// order.
		assertEquals(titles, rows(activity));
		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		// getCreatedFromResId shows which drawable resource the icon was built from, here the
		// repeat-one icon.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}
}
