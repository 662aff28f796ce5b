/*
 * Callback for one item's metadata lookup. It first tears down the fetch (progress dialog,
 * infoTask, pendingItem), then rebuilds every track-info field of the activity from the item and
 * the TrackInfo, so nothing from an earlier item survives. It shows the info dialog last.
 */
package com.talmenix.bukuini.dwian868;

/**
 * Fills the activity's track-info fields when the lookup for one item returns, then shows dialog
 * 2.
 */
final class Audio510491_TrackInfoListener implements AudioTrackInfoCallback
{
    final Audio510491             activity;
    final AudioItem item;
    
    Audio510491_TrackInfoListener(Audio510491 activity, AudioItem item)
    {
        this.activity = activity;
        this.item     = item;
    }
    
    @Override public void onTrackInfoReceived(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio510491.GET_TRACK_INFO_DIALOG);
        // Both are cleared before updateControls runs below, so the controls see that no fetch is
        // running.
        activity.infoTask = null; activity.pendingItem = null;

        // Song title and description will be the same regardless
        activity.trackInfoTitle = item.title;
        
        // If we have track info for an individual song, populate the
        // separate fields
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum  = trackInfo.album;
            activity.trackInfoYear   = trackInfo.year;
        }
        else
        {
            // A null result blanks artist, album and year so values from an earlier item never
            // carry over.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum  = "";
            activity.trackInfoYear   = "";
        }
        // The Shoutcast field is always cleared here, whether or not track info arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Each new item's dialog starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        
        // Show the track info dialog
        activity.showingTrackInfo = true;
        // Controls refresh after showingTrackInfo is set, so they reflect the dialog being open.
        activity.updateControls();
        activity.showDialog(Audio510491.TRACK_INFO_DIALOG);
    }
}
