package com.taldenix.ikonsongs2018;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that read the information shown in the track info dialog. The
 * screen keeps the running task so it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of a file track on the main thread; all values are null when they could
     * not be read.
     */
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year from a retriever whose data source is set, then
     * releases it.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the tags from {@link #readTags} to the listener, or nulls when reading failed.
     */
    static void deliver(Listener listener, String[] tags) {
        if (tags != null) {
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        } else {
            listener.onTrackInfo(null, null, null, null);
        }
    }
}
