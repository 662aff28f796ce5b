/*
 * Runnable for a failed track-info fetch: it removes the progress dialog and shows a long toast,
 * leaving infoTask and pendingItem untouched.
 */
package com.talmenix.bukuini.dwian868;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio510491_TrackInfoErrorRunnable implements Runnable
{
    final Audio510491 activity;
    
    Audio510491_TrackInfoErrorRunnable(Audio510491 activity)
    {
        this.activity = activity;
    }
    
    @Override public void run()
    {
        activity.removeDialog(Audio510491.GET_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
