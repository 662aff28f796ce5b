/*
 * Gives every screen the same start-up and up navigation. onCreate runs the platform setup, then
 * the subclass's setContentView, then sets the up arrow from isParentReachable. onPostCreate runs
 * only after the subclass's own onCreate has finished, so the -1 colour call reaches views that
 * already exist. Up resolves getParentClassNamesArray through ParentReachability.findParent,
 * restarts the first class found and finishes this screen.
 */
package com.talmenix.bukuini.dwian868;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's content view and the action bar (the
 * theme provides it) with an up button when a parent screen is reachable; once the subclass's
 * onCreate has run, onToolbarSwatchReady(-1, -1) tells it to colour its views from the theme.
 * Up goes back to the first parent class that exists, else just finishes.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		// Both must hold; with the defaults the toolbar is on but no parent is reachable, so the
		// arrow is set off.
		if(isToolbarEnabled() && (bar != null)) bar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No palette swatch here: -1 tells the screen to use the theme's colours.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int titleRes) {
		ActionBar bar = getSupportActionBar();
		if(bar != null) bar.setTitle(titleRes);
	}

	/** For screens that inflate their own menu; the flag is not used here. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			Class<?> parent = ParentReachability.findParent(getParentClassNamesArray());
			if(parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP closes the screens above the parent when it is already in the back
				// stack, rather than stacking a new copy of it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			// finish runs whether or not a parent was found, so with no parent up acts like back.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Hooks for the screens, with plain defaults

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** Class names of the parent screens, in order of preference. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		return "";
	}

	/** swatch: colour for the toolbar area; textColor: colour for text on it; -1: use the theme. */
	protected void onToolbarSwatchReady(int swatch, int textColor) {
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/** Called when ads may load later than onCreate; there are none here. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Tells whether a screen has a parent to go up to: one of its parent class names names a
	 * class that exists.
	 */
	public static class ParentReachability {
		/** style names the navigation style; it does not change the answer. */
		public boolean isReachable(Activity activity, String style) {
			// Anything but an AndromoActivity is never reachable.
			return (activity instanceof AndromoActivity) &&
					(findParent(((AndromoActivity) activity).getParentClassNamesArray()) != null);
		}

		/**
		 * The first name that loads wins, so array order is preference; the empty default gives
		 * null. Example: {"a.Missing", "a.Home"} skips the first on ClassNotFoundException and
		 * returns a.Home.
		 */
		static Class<?> findParent(String[] classNames) {
			for(String name : classNames) {
				try {
					return Class.forName(name);
				} catch(ClassNotFoundException e) {
					// Try the next name
				}
			}
			return null;
		}
	}
}
