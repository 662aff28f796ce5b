/*
 * A Runnable that closes the getting-track-info dialog and clears the pending loader and item. It
 * then fills the track-info fields from the item's title and description only, blanking the rest,
 * and opens the track-info dialog.
 */
package com.talmenix.bukuini.dwian868;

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
		audio.removeDialog(Audio510394.DIALOG_GETTING_TRACK_INFO);
		audio.pendingLoader = null; audio.pendingItem = null;
		audio.refreshPlayerUi();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
			
		// Resetting the scroll position opens the dialog at the top.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(Audio510394.DIALOG_TRACK_INFO);
	}
}
