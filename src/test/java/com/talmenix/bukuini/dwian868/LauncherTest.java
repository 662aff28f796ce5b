/*
 * Queries the package manager for every launcher entry this app declares, starts each one through
 * Host, and checks that it opens idle. Idle means play is shown, pause is hidden and the track
 * field holds the no-track text. The action-bar titles collected along the way must number exactly
 * three and include each screen's title string, so adding or dropping a launcher activity in the
 * manifest breaks this test.
 */
package com.talmenix.bukuini.dwian868;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	// The manifest offers the three screens to the launcher; each opens with its title and controls.
	@Test
	public void eachLauncherScreenOpensWithTitleAndControls()
	{
		Host host = new Host();
		// setPackage keeps the query to this app's own activities, so launcher entries of other
		// installed packages never count toward the three.
		Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(host.app.getPackageName());
		List<String> titles = new ArrayList<>();
		for(ResolveInfo info : host.app.getPackageManager().queryIntentActivities(query, 0))
		{
			AppCompatActivity screen = host.start(classOf(info.activityInfo.name)).get();
			titles.add(screen.getSupportActionBar().getTitle().toString());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
			assertEquals(host.app.getString(R.string.no_track),
					((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		}
		assertEquals(3, titles.size());
		assertEquals(true, titles.contains(host.app.getString(R.string.Audio510394_activity_title)));
		assertEquals(true, titles.contains(host.app.getString(R.string.Audio510491_activity_title)));
		assertEquals(true, titles.contains(host.app.getString(R.string.Audio510493_activity_title)));
	}

	/**
	 * Turns a resolved activity name into its class; a name that won't load, or a class that isn't
	 * an AppCompatActivity, fails the test rather than being skipped.
	 */
	private static Class<? extends AppCompatActivity> classOf(String name)
	{
		try
		{
			return Class.forName(name).asSubclass(AppCompatActivity.class);
		}
		catch(ClassNotFoundException e)
		{
			// Wrapping the checked exception in an AssertionError reports it as a test failure
			// without a throws clause on the caller.
			throw new AssertionError(e);
		}
	}
}
