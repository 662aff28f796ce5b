/*
 * A callback for AudioLoader: on success it passes the item and the returned ShoutcastInfo to
 * showTrackInfo, and on an error it may record the failing stream uri.
 */
package com.talmenix.bukuini.dwian868;

final class AudioItemListener
implements AudioLoader.AudioLoadCallback
{
	private final Audio510394 audio;
	private final AudioItem item;
	
	AudioItemListener(Audio510394 pAudio, final AudioItem pItem)
	{
		audio = pAudio;
		item = pItem;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo pAudioResult)
	{
		audio.showTrackInfo(item, pAudioResult);
	}

	@Override
	public final void onError(final String pStreamUri, final int pErrorCode)
	{
		// Only codes -3 and -1 store the stream uri. Other codes are ignored.
		switch (pErrorCode)
		{
			case -3:
			case -1:
				audio.lastBadStreamUri = pStreamUri;
				break;
		}
	}
	
}
