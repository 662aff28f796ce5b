/*
 * Finds the app's launcher activities through the package manager and builds each chosen one with
 * Robolectric. After host.settle() it lays the window out and prints the title, the visible rows,
 * the now-playing texts and the visible controls.
 */
package com.talmenix.bukuini.dwian868;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app the way a launcher does: it asks the package manager for the MAIN/LAUNCHER
 * activities, starts the chosen one (-Dscreen=Audio510491, or all of them) with its launcher
 * intent, with the host's and the device's part played by Host (which also runs the stand-in server
 * of stubs/), and prints what the screen shows.
 * Run: mvn test -Dtest=AppLauncher [-Dscreen=Audio510394]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void launch() throws Exception
	{
		Host host = new Host();
		// With no property the filter is "", and since every name ends with "" all launcher
		// activities are started.
		String wanted = System.getProperty("screen", "");
		// setPackage limits the query to this app's own activities.
		Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(host.app.getPackageName());
		List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(query, 0);
		for(ResolveInfo info : launchers)
		{
			String name = info.activityInfo.name;
			if(!name.endsWith(wanted)) continue;
			// A copy of the query intent, so the activity receives ACTION_MAIN with
			// CATEGORY_LAUNCHER as a launcher would send it.
			Intent intent = new Intent(query).setClassName(host.app, name)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Activity activity = Robolectric.buildActivity(
					Class.forName(name).asSubclass(Activity.class), intent).setup().get();
			host.settle();
			print(activity);
		}
	}

	private static void print(Activity activity)
	{
		View root = activity.getWindow().getDecorView();
		// RecyclerView creates its row views only during layout, so the window is given a fixed
		// 1080x1920 size before the rows are read.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle()
				+ " (" + activity.getClass().getSimpleName() + ")");
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Only the rows laid out within the 1920-pixel height are printed, not the whole playlist.
		for(int i = 0; i < recycler.getChildCount(); ++i)
		{
			System.out.println("  " + (i + 1) + ". " + texts(recycler.getChildAt(i)));
		}
		System.out.println("  now playing: " + text(activity, R.id.track_title) + "  "
				+ text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
		System.out.println("  controls: " + buttons(activity, R.id.indicator_shuffle, R.id.prev,
				R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat));
	}

	private static String texts(View view)
	{
		// Text views give their text directly; groups are walked depth-first and their non-empty
		// texts joined with " | ", e.g. "Dusk | playing".
		if(view instanceof TextView) return ((TextView) view).getText().toString();
		StringBuilder out = new StringBuilder();
		if(view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for(int i = 0; i < group.getChildCount(); ++i)
			{
				String text = texts(group.getChildAt(i));
				if(text.isEmpty()) continue;
				if(out.length() > 0) out.append(" | ");
				out.append(text);
			}
		}
		return out.toString();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String buttons(Activity activity, int... ids)
	{
		StringBuilder out = new StringBuilder();
		for(int id : ids)
		{
			View button = activity.findViewById(id);
			// Hidden controls are left out, so the line shows only the buttons a user could see.
			if(button.getVisibility() != View.VISIBLE) continue;
			out.append('[').append(button.getContentDescription()).append("] ");
		}
		// trim removes the space left after the last button.
		return out.toString().trim();
	}
}
