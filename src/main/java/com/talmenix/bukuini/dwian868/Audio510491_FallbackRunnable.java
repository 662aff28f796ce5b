/*
 * Runnable that ends a track-info fetch for one item without fetched details. It closes the
 * progress dialog, clears infoTask and pendingItem and refreshes the controls, and only then fills
 * the activity's track-info fields and opens the info dialog.
 */
package com.talmenix.bukuini.dwian868;

/**
 * Shows the track info dialog from the item alone: title and description come from the item, and
 * artist, album, year and Shoutcast are always blanked.
 */
final class Audio510491_FallbackRunnable implements Runnable
{
    final Audio510491             activity;
    final AudioItem item;
    
    Audio510491_FallbackRunnable(Audio510491 activity, AudioItem item)
    {
        this.activity = activity;
        this.item     = item;
    }
    
    @Override public void run()
    {
        activity.removeDialog(Audio510491.GET_TRACK_INFO_DIALOG);
        activity.infoTask = null; activity.pendingItem = null;
        activity.updateControls();
        activity.trackInfoTitle     = item.title;
        activity.trackInfoArtist    = "";
        activity.trackInfoAlbum     = "";
        activity.trackInfoYear      = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll is reset so the dialog opens at the top for this item.
        activity.trackInfoScrollY = 0;
        
        // Show the track info dialog
        activity.showingTrackInfo = true;
        activity.showDialog(Audio510491.TRACK_INFO_DIALOG);
    }
}
