/*
 * IntentService that saves one registered cache map: it looks the map up by file name, has
 * map.write stream it into a private app file, and reports the outcome as the last word of the
 * broadcast action.
 */
package com.talmenix.bukuini.dwian868;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files folder and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		try
		{
			// MODE_PRIVATE replaces any earlier file; write closes the stream itself.
			map.write(openFileOutput(filename,MODE_PRIVATE));
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("com.talmenix.bukuini.dwian868.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME,filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
