package com.talmenix.bukuini.dwian868;

import android.os.AsyncTask;

/**
 * Base of the track-info loaders. A screen keeps the running one so that cancelling the progress
 * dialog, or destroying the screen, can stop it with cancel(true); a cancelled loader calls back
 * nothing.
 */
abstract class AsyncLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
