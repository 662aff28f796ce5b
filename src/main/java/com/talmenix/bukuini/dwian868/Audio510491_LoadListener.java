/*
 * Adapter bound to one item: a loaded result goes with that item to the activity's showTrackInfo,
 * and an error may record the failing stream uri in lastBadStreamUri.
 */
package com.talmenix.bukuini.dwian868;

/**
 * Forwards audio-load callbacks for one item to the activity.
 */
final class Audio510491_LoadListener implements AudioLoader.AudioLoadCallback
{
    final Audio510491             activity;
    final AudioItem item;
    
    Audio510491_LoadListener(Audio510491 activity, AudioItem item)
    {
        this.activity = activity;
        this.item     = item;
    }

    @Override public void onLoaded(ShoutcastInfo result)
    {
        activity.showTrackInfo(item, result);
    }
    
    @Override public void onError(String streamUri, int status)
    {
        // Only statuses -3 and -1 keep the reported stream uri; every other status is ignored.
        switch (status)
        {
            case -3:
            case -1:
                // A later error overwrites the uri kept from an earlier one.
                activity.lastBadStreamUri = streamUri;
                break;
        }
    }
}
