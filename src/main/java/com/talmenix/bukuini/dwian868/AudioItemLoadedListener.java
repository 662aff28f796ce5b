/*
 * A callback that runs once track info arrives. It closes the waiting dialog, clears the pending
 * loader and item, and fills the track-info fields from the item and the TrackInfo. It then
 * refreshes the player UI and opens the track-info dialog.
 */
package com.talmenix.bukuini.dwian868;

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
	public final void onTrackInfoReceived(TrackInfo pTrackInfo)
	{
		audio.removeDialog(Audio510394.DIALOG_GETTING_TRACK_INFO);

		audio.pendingLoader = null; audio.pendingItem = null;

		audio.trackInfoTitle = item.title;
		// A null TrackInfo still overwrites artist, album and year with empty strings, so values
		// from the previous item are not kept.
		if (pTrackInfo != null)
		{
			audio.trackInfoArtist = pTrackInfo.artist;
			audio.trackInfoAlbum = pTrackInfo.album;
			audio.trackInfoYear = pTrackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
			
		audio.trackInfoScrollY = 0;
			
		audio.showingTrackInfo = true;
		audio.refreshPlayerUi();
		audio.showDialog(Audio510394.DIALOG_TRACK_INFO);
	}
}
