/*
 * Callback for one item's metadata lookup. It first tears down the fetch (dialog 3, metadataTask,
 * pendingItem), then rebuilds every track-info field of the activity from the item and the
 * TrackInfo, so nothing from an earlier item survives. It opens dialog 2 last.
 */
package com.talmenix.bukuini.dwian868;

/**
 * Fills the activity's track-info fields when the lookup for one item returns, then shows dialog
 * 2.
 */
final class Audio510493_TrackInfoListener implements AudioTrackInfoCallback
{
    final Audio510493             activity;
    final AudioItem item;
    
    Audio510493_TrackInfoListener(Audio510493 activity, AudioItem item)
    {
        this.activity = activity;
        this.item     = item;
    }
    
    @Override public void onTrackInfoReceived(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        // Both are cleared before refreshServiceState runs below, so the refresh sees that no
        // fetch is running.
        activity.metadataTask = null; activity.pendingItem = null;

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
        // The refresh comes after showingTrackInfo is set, so it sees the dialog as open.
        activity.refreshServiceState();
        activity.showDialog(2);
    }
}
