/*
 * IntentService that records a finished download for one uri. It updates the live map registered
 * for the file name when there is one, so holders of that map see the change at once. Otherwise it
 * reads the saved file, or starts empty when none exists. In every case it writes the result back
 * to that file.
 */
package com.talmenix.bukuini.dwian868;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks EXTRA_KEY cached and DOWNLOADED at EXTRA_PATH in the cache map of
 * EXTRA_AUDIO_CACHE_FILENAME (the registered map, else its file) and saves that file. It
 * broadcasts SAVED or ERROR with the incoming extras echoed.
 */
public class AudioCacheUpdater extends IntentService
{
	public static final String ACTION_SET_DOWNLOADED = "com.talmenix.bukuini.dwian868.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// A map read here is not registered, so only the saved file carries the change.
			if (map == null)
			{
				map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(openFileInput(filename),null) : new AudioCacheMap(null);
			}
			map.setCached(key,true);
			map.setPath(key,intent.getStringExtra(AudioCacheService.EXTRA_PATH));
			// State is set last, so a statusCallback that reads the item finds cached and path
			// already updated.
			map.setState(key,CacheItem.CacheState.DOWNLOADED);
			map.write(openFileOutput(filename,MODE_PRIVATE));
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("com.talmenix.bukuini.dwian868.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
