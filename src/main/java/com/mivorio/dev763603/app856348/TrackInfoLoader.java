package com.mivorio.dev763603.app856348;

import android.os.AsyncTask;

/**
 * A lookup of a track's details off the main thread. Its listener is called on the main thread
 * when the lookup ends, and never after cancel(true).
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
