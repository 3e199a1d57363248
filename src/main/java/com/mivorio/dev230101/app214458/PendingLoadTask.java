package com.mivorio.dev230101.app214458;

import android.os.AsyncTask;

/**
 * The common type of the track-info loaders, so one field can hold and cancel whichever runs.
 */
public abstract class PendingLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
