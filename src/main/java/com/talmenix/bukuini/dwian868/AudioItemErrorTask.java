/*
 * A Runnable that closes the getting-track-info dialog on the given Audio510394 and shows a long
 * toast saying track info could not be obtained.
 */
package com.talmenix.bukuini.dwian868;

import android.widget.Toast;

final class AudioItemErrorTask
implements Runnable
{
	private final Audio510394 audio;
		
	AudioItemErrorTask(Audio510394 pAudio)
	{
		super();
		audio = pAudio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio510394.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
