/*
 * Gets the app's display name: getAppNameRes reads the manifest label's resource id, and
 * getAppName turns an id into text, falling back to the package manager's label when the id is 0.
 */
package com.talmenix.bukuini.dwian868;

import android.content.Context;

/**
 * The application's name, read from its manifest label.
 */
public final class AppUtils {
	/** Resource id of the application label (0 when the label is not a resource). */
	public static int getAppNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** Text of the label resource res; without one, the application's label itself. */
	public static String getAppName(Context context, int res) {
		if(res > 0) return context.getString(res);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
