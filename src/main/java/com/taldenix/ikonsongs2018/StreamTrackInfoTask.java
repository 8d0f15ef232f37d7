/*
 * Reads a remote track's tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the URL in params[0], and onPostExecute hands the result to the listener through deliver.
 */
package com.taldenix.ikonsongs2018;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (non-live) track from its URL.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, String[]> {

    private final TrackInfoTask.Listener listener;

    public StreamTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL that cannot be opened throws here. The retriever is released on this path
            // because readTags, which otherwise releases it, is skipped. The null result makes
            // deliver pass four nulls.
            retriever.setDataSource(params[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
