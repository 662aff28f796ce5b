/*
 * Static access to the stored audio settings.
 */
package com.talmenix.bukuini.dwian868;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's audio preferences from the default shared preferences.
 */
public final class PodcastPreferences {
	/** Stream type stored under "stream_type" as a StreamType name; STREAM when none. */
	public static StreamType getStreamType(Context context) {
		// valueOf throws IllegalArgumentException when the stored string is not the name of a
		// StreamType constant.
		return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("stream_type", StreamType.STREAM.name()));
	}
}
