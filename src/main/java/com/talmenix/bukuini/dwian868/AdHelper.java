/*
 * Two static hooks the screens call where ads would load: loadAd hides the holder view when one is
 * given, and reset keeps no state to clear.
 */
package com.talmenix.bukuini.dwian868;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: there is no ad network in this app. loadAd keeps the ad holder hidden and reset has
 * nothing to clear; the screens call both at the points where ads would load.
 */
public final class AdHelper {
	public static void loadAd(Activity activity, LinearLayout holder) {
		if(holder != null) holder.setVisibility(View.GONE);
	}

	public static void reset() {
	}
}
