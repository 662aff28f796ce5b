package com.talmenix.bukuini.dwian868;

/**
 * On track info, replaces dialog 3 with dialog 2, filled from the item and the info.
 */
final class AudioItemLoadedListener
implements AudioTrackInfoCallback
{
	private final Audio510394 audio;
	private final AudioItem item;
		
	AudioItemLoadedListener(Audio510394 pAudio, final AudioItem pItem)
	{
		audio = pAudio;
		item = pItem;
	}
		
	@Override
	public final void onTrackInfo(TrackInfo pTrackInfo)
	{
		audio.removeDialog(3);

		Audio510394.access$5300(audio);

		audio.infoTitle = item.title;
		if (pTrackInfo != null)
		{
			audio.infoArtist = pTrackInfo.artist;
			audio.infoAlbum = pTrackInfo.album;
			audio.infoYear = pTrackInfo.year;
		}
		else
		{
			// A null info blanks these fields so values from an earlier track are not shown.
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
			
		Audio510394.access$5100(audio);
			
		audio.trackInfoShown = true;
		Audio510394.access$5500(audio);
		audio.showDialog(2);
	}
}
