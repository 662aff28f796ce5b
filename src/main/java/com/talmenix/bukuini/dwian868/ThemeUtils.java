/*
 * Each helper resolves one theme attribute through obtainStyledAttributes, reads index 0 and
 * recycles the TypedArray before returning.
 */
package com.talmenix.bukuini.dwian868;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme attributes.
 */
public final class ThemeUtils {
	/** Colour of attr in the theme (a colour state list gives its default colour), else 0. */
	public static int getAttrColor(Context context, int attr) {
		// A missing attribute gives 0, which as an ARGB value is fully transparent.
		return getColor(context, attr, 0);
	}

	/** Resource id attr refers to in the theme, 0 when absent. */
	public static int getResourceId(Context context, int attr) {
		// A one-element attribute array, so the value sits at index 0.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int id = a.getResourceId(0, 0);
		// The array is recycled once its value is read, so none is kept after returning.
		a.recycle();
		return id;
	}

	/** context with the theme (or overlay) themeRes applied on top of its own. */
	public static Context createThemedContext(Context context, int themeRes) {
		// Every call creates a new wrapper, and the original context stays unchanged.
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getPrimaryTextColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, else fallback. */
	public static int getSecondaryTextColor(Context context, int fallback) {
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// fallback is returned when the theme does not set attr.
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
