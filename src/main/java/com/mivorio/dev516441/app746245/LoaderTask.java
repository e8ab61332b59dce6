package com.mivorio.dev516441.app746245;

import android.os.AsyncTask;

/**
 * Common supertype of the track-info lookups, so a screen can keep the running one in a single
 * field and cancel it when the progress dialog is cancelled. Results are delivered from
 * onPostExecute, on the main thread, and not at all after cancel.
 */
public abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
