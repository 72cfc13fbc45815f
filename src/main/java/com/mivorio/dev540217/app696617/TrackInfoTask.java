package com.mivorio.dev540217.app696617;

import android.os.AsyncTask;

/**
 * The common base of the track-info lookups. A screen keeps the running lookup in one field of
 * this type, starts it with execute(...) and stops it with cancel(true). Each lookup reports to
 * its listener on the main thread; a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
