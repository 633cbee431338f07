package com.cyvodor.olamide;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks, so the audio screen can hold whichever one runs and
 * cancel it with cancel(boolean).
 */
public abstract class AsyncTaskBase<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
