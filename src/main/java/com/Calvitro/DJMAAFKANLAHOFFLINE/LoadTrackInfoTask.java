package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track info dialog shows. A screen keeps whichever task is
 * running in one field of this type, so that it can cancel it. Results are delivered on the main
 * thread, and not at all once the task is cancelled.
 */
abstract class LoadTrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
}
