/*
 * Subclasses supply only read; the final doInBackground calls it and turns any IOException or
 * runtime exception into TrackInfo.none(), which onPostExecute then delivers on the main thread.
 */
package com.mivorio.dev665279.app896739;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the info of one track in the background and hands it to the ResultHandler once, unless
 * cancelled: TrackInfo.none() when nothing could be read.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface ResultHandler {
        void onSuccess(TrackInfo trackInfo);
    }

    private final ResultHandler resultHandler;

    protected InfoTask(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    protected abstract TrackInfo read(P source) throws IOException;

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(P... sources) {
        try {
            // Only the first source is read; with no sources the index fails, and that runtime
            // exception also yields TrackInfo.none().
            return read(sources[0]);
        } catch (IOException | RuntimeException e) {
            return TrackInfo.none();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        resultHandler.onSuccess(trackInfo);
    }
}
