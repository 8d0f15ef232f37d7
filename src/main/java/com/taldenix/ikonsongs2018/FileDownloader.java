/*
 * Downloads one URL at a time into a local file on the IntentService worker thread and reports
 * each stage by broadcast. onStartCommand runs on the main thread for every intent and may mark
 * the running URI as cancelled. onHandleIntent checks that mark between reads; the two threads
 * share it through the volatile currentUri and cancelledUri. A start intent carries FROM_URI and
 * TO_PATH, and may add an Accept header, MIME types to refuse, and an autoplay flag that is passed
 * back on DOWNLOADED.
 */
package com.taldenix.ikonsongs2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * An {@link IntentService} that downloads FROM_URI over HTTP(S) into the file TO_PATH, one
 * download at a time. It broadcasts DOWNLOADING when a download starts, then DOWNLOADED,
 * ERROR or CANCELLED. A failed or cancelled download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel intent needs this action plus the FROM_URI of the download to stop.
     */
    private static final String ACTION_CANCEL = "com.taldenix.ikonsongs2018.FileDownloader.action.CANCEL";
    /**
     * Each broadcast action is this prefix plus the stage name, for example the prefix followed by
     * DOWNLOADED.
     */
    private static final String BROADCAST = "com.taldenix.ikonsongs2018.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.taldenix.ikonsongs2018.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.taldenix.ikonsongs2018.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.taldenix.ikonsongs2018.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "com.taldenix.ikonsongs2018.extra.ERROR_MESSAGE";

    // The URI being downloaded, null between downloads
    private volatile String currentUri;
    // The URI whose running download must stop
    private volatile String cancelledUri;

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is handled here on the main thread, because a queued intent would only reach
     * onHandleIntent after the running download ends. Only the URI being downloaded is marked.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for a URI that is only queued, or already finished, is dropped, so it
            // cannot stop that URI later.
            if ((fromUri != null) && fromUri.equals(currentUri)) {
                cancelledUri = fromUri;
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time; a return inside the try still runs the
     * finally block, which disconnects and clears currentUri.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String accept = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        final ArrayList<String> unacceptableTypes =
                intent.getStringArrayListExtra("com.taldenix.ikonsongs2018.extra.UNACCEPTABLE_MIME_TYPES");

        final File target = new File(toPath);
        // Clearing the mark before publishing currentUri keeps an earlier cancel of the same URI
        // from stopping this new download at its first read.
        cancelledUri = null;
        currentUri = fromUri;
        Intent downloading = newBroadcast("DOWNLOADING", fromUri);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(downloading);

        HttpURLConnection connection = null;
        try {
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404, ends the download before any file is
            // opened.
            if ((code < 200) || (code >= 300)) {
                broadcastError(fromUri, getString(R.string.download_http_error, code));
                return;
            }

            // Only the media type counts, not parameters such as the charset
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableTypes != null)) {
                int semicolon = contentType.indexOf(';');
                // For example "audio/mpeg; charset=x" gives "audio/mpeg", which is then compared
                // ignoring case.
                String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
                for (String type : unacceptableTypes) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        broadcastError(fromUri, getString(R.string.download_unacceptable_type, mimeType));
                        return;
                    }
                }
            }

            // This is -1 when the server sends no length, which turns off the truncation check
            // below.
            long length = connection.getContentLengthLong();
            long received = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // The mark is checked after each read and before writing, so the chunk
                        // just read is dropped; a read that blocks delays the cancel until it
                        // returns.
                        if (fromUri.equals(cancelledUri)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        received += count;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            if (cancelled) {
                // The partial file is removed before CANCELLED is sent, so receivers never find a
                // truncated file.
                target.delete();
                sendBroadcast(newBroadcast("CANCELLED", fromUri));
            } else if ((length >= 0) && (received < length)) {
                // A connection cut short ends the stream as if the body were complete
                throw new EOFException();
            } else {
                broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } catch (IOException e) {
            // Every IOException, including the EOFException above, deletes the partial file; for
            // example, a length of 1000 with 600 bytes received ends here with an ERROR broadcast.
            target.delete();
            // An exception without a message, such as a bare EOFException, is named by its class
            // instead.
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            broadcastError(fromUri, getString(R.string.download_failed, message));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared on every path, so a later cancel for this URI is ignored by onStartCommand.
            currentUri = null;
        }
    }

    private Intent newBroadcast(String name, String fromUri) {
        Intent intent = new Intent(BROADCAST + name);
        // Every broadcast carries category DEFAULT, so a receiving filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        return intent;
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = newBroadcast("DOWNLOADED", fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = newBroadcast("ERROR", fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
