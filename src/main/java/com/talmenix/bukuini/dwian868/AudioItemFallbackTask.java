package com.talmenix.bukuini.dwian868;

/**
 * Shows dialog 2 without track info. Only the title and description come from the item, and the
 * rest are blanked.
 */
final class AudioItemFallbackTask 
implements Runnable
{
	private final Audio510394 audio;
	private final AudioItem item;
		
	AudioItemFallbackTask(Audio510394 pAudio, final AudioItem pItem)
	{
		super();
		audio = pAudio;
		item = pItem;
	}
		
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio510394.access$5300(audio);
		Audio510394.access$5500(audio);

		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
			
		Audio510394.access$5100(audio);

		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
