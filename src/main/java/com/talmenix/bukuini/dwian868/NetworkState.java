/*
 * Static helpers over one stored application context; isAvailable and isDownloadAllowed need init
 * to have run first, while hasExternalStorage needs no context.
 */
package com.talmenix.bukuini.dwian868;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks of the download cache. init, called by AudioCacheService.onCreate,
 * gives it the context its connectivity checks need.
 */
public final class NetworkState
{
	private static Context context;

	public static void init(Context c)
	{
		// Keeping the application context rather than the caller means the static field holds no
		// Activity or Service.
		context = c.getApplicationContext();
	}

	/** An active network connection is present. */
	public static boolean isAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isDownloadAllowed()
	{
		return isAvailable();
	}

	/** External storage, where cached files live, is mounted. */
	public static boolean hasExternalStorage()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
