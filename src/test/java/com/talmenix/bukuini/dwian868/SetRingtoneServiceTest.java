/*
 * Starts SetRingtoneService three times with tracks it cannot use and checks that each start
 * answers ERROR through a local broadcast, leaving no alarm default and no media store row.
 */
package com.talmenix.bukuini.dwian868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String PREFIX = "com.talmenix.bukuini.dwian868.SetRingtoneService.";

	// SetRingtoneService error path: no item, a remote file the server lacks, a file the media store refuses answer ERROR and leave no sound behind
	@Test
	public void unusableTracksAnswerError()
	{
		Host host = new Host();
		List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Keeps the full action, prefix included.
				answers.add(intent.getAction());
			}
		}, filter);
		// A start with no extras at all: no item, folder or type.
		host.app.startService(new Intent(host.app, SetRingtoneService.class));
		for(String path : new String[]{"/files/missing.ogg", "/7.html"})
		{
			// FILE items on port 8868: missing.ogg gets a 404 there, and 7.html an HTML stats page
			// rather than audio.
			AudioItem item = new AudioItem("http://127.0.0.1:8868" + path, "Gone", "", AudioItem.ItemType.FILE);
			// The extra names share the prefix of the broadcast actions.
			host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
					.putExtra(PREFIX + "AUDIO_FOLDER", "").putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		}
		host.settle();
		// One ERROR per start and no RINGTONE_SET.
		assertEquals(Arrays.asList(PREFIX + "ERROR", PREFIX + "ERROR", PREFIX + "ERROR"), answers);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		try(Cursor sounds = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null))
		{
			// Failed starts leave no row in the external audio table.
			assertEquals(0, sounds.getCount());
		}
	}
}
