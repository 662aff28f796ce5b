/*
 * IntentService that restores one saved cache map on its worker thread, handling queued intents
 * one at a time. The outcome is the last word of the broadcast action, so a receiver registers for
 * the outcome it wants. The merge flag only passes through, for that receiver to act on.
 */
package com.talmenix.bukuini.dwian868;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Loads the cache-map file EXTRA_FILENAME from the app's files folder, registers the map with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name
 * and EXTRA_MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "LOADED";
		// A missing file is told apart from a read failure, and no map is registered for it.
		if (!getFileStreamPath(filename).exists())
		{
			result = "FILE_NOT_FOUND";
		}
		else
		{
			try
			{
				// read closes the stream itself; malformed JSON reaches here as IOException and
				// becomes ERROR.
				AudioCacheService.putCacheMap(filename,AudioCacheMap.read(openFileInput(filename),null));
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.talmenix.bukuini.dwian868.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME,filename);
		reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
