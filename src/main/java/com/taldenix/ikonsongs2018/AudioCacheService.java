/*
 * Runs as an Android Service that owns an in-memory audio cache and exposes it through the
 * AudioCacheStore interface, both to bound clients and to start intents. Download, delete, save
 * and load requests become work for the FileDownloader, AudioCacheSaver and AudioCacheLoader
 * services or a DeleteFileTask. The result broadcasts from those services come back to three inner
 * receivers, which update the cache and re-broadcast AudioCache-level intents. The receivers and
 * the request methods share the cache reference and the loading, saving and pending file names. A
 * load asked for during a save is parked until that save ends. onCreate must run before anything
 * else, because it registers the receivers and the cache listener; onDestroy unregisters them,
 * starts a last save and drops the cache.
 */
package com.taldenix.ikonsongs2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A background Service. It manages access to the downloaded files and the
 * cache, supervises the loading and saving of the cache, and calls the
 * ConnectionChecker before downloading or deleting files.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    // The cache of audio items
    AudioCacheStore cache = new AudioCacheMap();
    // The file names. Current variables contain empty string initially
    String loadedFile = "";
    /**
     * Holds a file whose load was asked for while a save was running; an empty string means
     * nothing is waiting, and the saver receiver starts this load once the save ends.
     */
    String pendingLoadFile = "";
    /**
     * Name of the file the loader is working on, or an empty string when idle after onCreate;
     * loader result broadcasts naming any other file are ignored.
     */
    private String loadingFile;
    /**
     * Name of the file the saver is working on, or an empty string when idle; it blocks a second
     * save of the same file and filters saver result broadcasts.
     */
    private String savingFile;
    private boolean loading;
    /**
     * While true, loadCache parks requests in pendingLoadFile instead of starting the loader; it
     * is cleared on every saver result for savingFile and in onDestroy.
     */
    private boolean saving;

    // Receivers for the broadcasts regarding the cache operations
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered at most once, in onCreate, and unregistered and
     * nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    // Client Callback
    private AudioCacheStore.CacheListener listener;

///////////////////////////////////////////////////////////////////////////////
// ---------- Initialization and service lifecycle methods ----------
///////////////////////////////////////////////////////////////////////////////

    // Define how the client communicates with this service
    @Override
    public IBinder onBind(Intent intent) {
        // Return the interface
        return new CacheBinder<>(this);
    }

    // This service is in charge of the cache loading and saving
    @Override
    public void onCreate() {
        // Gives ConnectionChecker a Context before download or deleteCache can call isConnected.
        ConnectionChecker.setContext(this);
        // Create the cache if there is none yet.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            // The map is rebuilt only when the field is null or holds the shared EMPTY instance;
            // an existing non-empty map is kept.
            cache = new AudioCacheMap();
        }

        //Client callback
        cache.setListener(new AudioCacheStore.CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                // Every status change reported by the cache becomes a STATUS_CHANGE broadcast and
                // is then forwarded to the bound client's listener, if one is set.
                broadcastStatus(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Create and register the broadcast receivers for the file downloader,
        // cache loader and cache saver processes.
        if (downloaderReceiver == null) {
            // The filter takes the four FileDownloader result actions, so one receiver handles
            // every stage of a download.
            IntentFilter filter = new IntentFilter("com.taldenix.ikonsongs2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.taldenix.ikonsongs2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.taldenix.ikonsongs2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.taldenix.ikonsongs2018.FileDownloader.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT to the filter matches the category that the senders in this
            // class add to their intents.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiation
            downloaderReceiver = new FileDownloaderReceiver();

            // Registration
            if (downloaderReceiver != null) {
                // The check against null here cannot fail, because the receiver was created on the
                // line above.
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        // The saver and loader receivers also reset their busy flag and file name, so a fresh
        // instance starts idle and no earlier request is matched.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.ikonsongs2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.taldenix.ikonsongs2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.taldenix.ikonsongs2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiation
            saverReceiver = new AudioCacheSaverReceiver();

            // Registration
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Start idle, so the first saveCache is not skipped and the first load is not
                // parked.
                saving = false;
                savingFile = "";
            }
        }

        // Registered for the loader's LOADED, CANCELLED and ERROR actions; LOADED is the one that
        // replaces the cache.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.ikonsongs2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.taldenix.ikonsongs2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.taldenix.ikonsongs2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiation
            loaderReceiver = new AudioCacheLoaderReceiver();

            // Registration
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // With loadingFile empty, a LOADED broadcast can only be accepted after loadCache
                // has set a real file name.
                loading = false;
                loadingFile = "";
            }
        }
    }

    // Register a receiver for broadcasts sent from within this application
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // API 33 (TIRAMISU) added the three-argument registerReceiver with export flags;
        // RECEIVER_NOT_EXPORTED stops broadcasts sent by other apps from reaching the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older releases have no export flag, so the two-argument form is used.
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Each start command does at most one action and then returns; START and SET_ITEM only keep
     * the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Find out which operations it will perform
        final String action = intent.getAction();

        // When starting
        if (action.equals("com.taldenix.ikonsongs2018.AudioCache.action.START")) {
            // Do nothing
        }
        // Save cache to a file
        else if (action.equals("com.taldenix.ikonsongs2018.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the default cache file, so
            // SAVE_CACHE and LOAD_CACHE without extras both use the same file.
            String fileName = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = "com.taldenix.ikonsongs2018_cache.dat";
            }
            // saveCache only starts the saver service; the outcome comes back later to
            // AudioCacheSaverReceiver.
            saveCache(fileName);
        }
        // Load cache from a file
        else if (action.equals("com.taldenix.ikonsongs2018.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = "com.taldenix.ikonsongs2018_cache.dat";
            }
            // loadCache may park the request in pendingLoadFile if a save is running.
            loadCache(fileName);
        }
        // Set an audio item
        else if (action.equals("com.taldenix.ikonsongs2018.AudioCache.action.SET_ITEM")) {
            // Not handled here
        }
        // Download
        else if (action.equals("com.taldenix.ikonsongs2018.AudioCache.action.DOWNLOAD")) {
            // Get the desired audio file URI and location
            final String fromUri = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FROM_URI");
            // Both flags default to false: an existing cached copy is reused, and nothing plays
            // after the download.
            final boolean overwrite = intent.getBooleanExtra("com.taldenix.ikonsongs2018.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.taldenix.ikonsongs2018.extra.AUTOPLAY", false);

            // The boolean result is dropped; failures such as no connection show up only as the
            // absence of later broadcasts.
            download(fromUri, overwrite, autoplay);
        }
        // Delete
        else if (action.equals("com.taldenix.ikonsongs2018.AudioCache.action.DELETE")) {
            // Get the audio file URI
            final String fromUri = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FROM_URI");
            // A null or empty FROM_URI extra makes deleteCache return false at once.
            deleteCache(fromUri);
        }
        // With START_NOT_STICKY the system does not re-create the service after killing it unless
        // new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    // Ask for onRebind() when clients bind again
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    // Save the cache before dying
    @Override
    public void onDestroy() {
        // The receivers are unregistered before cache is set to null, because their onReceive
        // methods use cache without a null check.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Resetting savingFile means the last saveCache below is not skipped as a duplicate of an
        // earlier save. If no load ever finished, loadedFile is still an empty string and that
        // save is skipped.
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // The cache should be saved before shutting down the service
        saveCache(loadedFile);

        // Clear the reference to the cache
        if (cache != null) {
            // By this point saveCache has already put the map into the saver intent. Detaching the
            // listener stops the map from calling back into this service once it is gone.
            cache.setListener(null);
        }

        // After this line every delegate returns its neutral default, and download, deleteCache,
        // saveCache and loadCache return early.
        cache = null;
    }

////////////////////////////////////////////////////////////////////////////////
////// ---------- Callback to support binding to this service ----------
////////////////////////////////////////////////////////////////////////////////
    // Listener
    @Override
    public final void setListener(AudioCacheStore.CacheListener listener) {
        // Stores the callback of the single bound client; a later call replaces it, and passing
        // null stops forwarding. The cache's own listener still broadcasts STATUS_CHANGE either
        // way.
        this.listener = listener;
    }

    // DELEGATES TO THE CACHE
    @Override
    public final String getCacheDirectory() {
        // Each getter returns a neutral default when cache is null, that is after onDestroy: an
        // empty string, false, CacheStatus.NONE or CacheItem.empty().
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        // Setters do nothing once the cache is gone, so late callbacks after onDestroy are
        // dropped.
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setTargetPath(String fromUri, String targetPath) {
        if (cache != null) {
            cache.setTargetPath(fromUri, targetPath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean isCached) {
        if (cache != null) {
            cache.setDownloaded(fromUri, isCached);
        }
    }

    // Explicit delegation
    @Override
    public final boolean hasItem(String fromUri) {
        return cache != null ? cache.hasItem(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getTargetPath(String fromUri) {
        return cache != null ? cache.getTargetPath(fromUri) : "";
    }

    @Override
    public final String getTitle(String fromUri) {
        return cache != null ? cache.getTitle(fromUri) : "";
    }

    @Override
    public final String createFileName(String fromUri) {
        return cache != null ? cache.createFileName(fromUri) : "";
    }

    @Override
    public final CacheItem getItem (String fromUri) {
        return cache != null ? cache.getItem (fromUri) : CacheItem.empty();
    }

///////////////////////////////////////////////////////////////////////////////////
/// ---------- File operations which require the service-specific context ----------
///////////////////////////////////////////////////////////////////////////////////
    public final boolean download (String fromUri, boolean overwrite,
                             boolean autoplay) {
        // Returns false with no cache, an empty URI or no connection. Returns true when an
        // existing file is reused or when FileDownloader has been started.
        if (cache == null) {
            return false;
        }

        if ((fromUri == null) || (fromUri.length() == 0)) {
            return false;
        }

        // With overwrite false, a cached item whose file is still on disk is reused. If the file
        // has been removed, the code falls through and downloads again.
        if (!overwrite) {
            // Check whether the same cache item already exists.
            if (cache.isCached(fromUri)) {
                String toPath = cache.getTargetPath(fromUri);
                // Check whether it still exists
                File dest = new File(toPath);
                if (dest.exists()) {
                    // Marks the reused item READY and sends ALREADY_IN_CACHE with the path and the
                    // autoplay flag, so a client can play the file without a download.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.taldenix.ikonsongs2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.taldenix.ikonsongs2018.extra.FROM_URI", fromUri);
                    intent.putExtra("com.taldenix.ikonsongs2018.extra.TO_PATH", toPath);
                    intent.putExtra("com.taldenix.ikonsongs2018.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
        }

        // Can proceed only if the internet connection is available.
        // Use the Connection Checker.
        if (!ConnectionChecker.isConnected()) {
            // The connection is checked only after the cache shortcut, so files that are already
            // cached still work offline.
            return false;
        }

        // Download the file into the cache.
        // This starts the FileDownloader service, whose broadcasts update the cache.
        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

        // Test directory and create if not available
        File cacheDir = new File(cache.getCacheDirectory());
        // mkdirs also creates any missing parent directories of the cache directory.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // Create the full path to the target file name
        String toPath = cache.createFileName(fromUri);
        // The target path is stored before the download starts, and the intent then reads it back
        // from the cache, so FileDownloader writes exactly where the cache expects the file.
        cache.setTargetPath(fromUri, toPath);

        //Download
        Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);

        // Set URI, to path and overwrite preference.
        downloaderIntent.putExtra("com.taldenix.ikonsongs2018.extra.FROM_URI", fromUri);
        // Replace with file name already set in the cache
        downloaderIntent.putExtra("com.taldenix.ikonsongs2018.extra.TO_PATH", cache.getTargetPath(fromUri));
        // The accept header, flags and a list naming text/html as unacceptable go to
        // FileDownloader as extras; FileDownloader decides how to apply them.
        downloaderIntent.putExtra("com.taldenix.ikonsongs2018.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.taldenix.ikonsongs2018.extra.AUTOPLAY", autoplay);
        downloaderIntent.putExtra("com.taldenix.ikonsongs2018.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.taldenix.ikonsongs2018.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableTypes);
        // Progress and completion arrive later as FileDownloader broadcasts, which
        // FileDownloaderReceiver maps onto this cache.
        startService(downloaderIntent);

        return true;
    }

    // Delete the file from the cache directory, if it is therein.
    public final boolean deleteCache(final String fromUri) {
        // Returns false for no cache, an empty URI, no connection or an item that is not cached;
        // otherwise it returns true, even before an asynchronous delete has finished.
        if (cache == null) {
            return false;
        }

        if ((fromUri == null) || (fromUri.length() == 0)) {
            return false;
        }

        // Can proceed only if the internet connection is available.
        // Use the Connection Checker.
        if (!ConnectionChecker.isConnected()) {
            // Deletes are refused offline, in the same way as downloads.
            return false;
        }

        // Check tha the item exists
        if (!cache.isCached(fromUri)) {
            return false;
        }

        // Check the cached resource
        final String toPath = cache.getTargetPath(fromUri);
        // With no stored path there is nothing on disk to remove, so the method reports success
        // and leaves the item's status as it is.
        if ((toPath == null) || (toPath.length() == 0)) {
            return true;
        }

        // Check whether it still exists
        final File dest = new File(toPath);
        // An existing file is removed by a DeleteFileTask, and the cache is updated only in its
        // callback. A file that is already missing is marked as not downloaded at once.
        if (dest.exists()) {
            // Create the task to delete the file on a separate thread
            // and handle the result from the callback.
            new DeleteFileTask(
                new DeleteFileTask.DeleteFileCallback() {

                    @Override
                    public void onResult(boolean deleted) {
                        // A service destroyed meanwhile has no cache left to update
                        if (cache == null) {
                            // The task can finish after onDestroy has set cache to null, so this
                            // check stops the callback from touching a cache that no longer
                            // exists.
                            return;
                        }
                        // Report success and set the status
                        if (deleted) {
                            // After a delete the item stays in the cache, marked as not downloaded
                            // and READY, and a DELETED broadcast carries the URI and the old path.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.taldenix.ikonsongs2018.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.taldenix.ikonsongs2018.extra.FROM_URI", fromUri);
                            intent.putExtra("com.taldenix.ikonsongs2018.extra.TO_PATH", toPath);
                            sendBroadcast(intent);
                        }
                        // Report error
                        else {
                            // A failed delete is reported as an AudioCache ERROR broadcast; the
                            // message is built from a string resource with the path, and FILE
                            // carries the URI.
                            String message = getString(R.string.unable_to_delete_file, toPath);
                            Intent intent = new Intent();
                            intent.setAction("com.taldenix.ikonsongs2018.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.taldenix.ikonsongs2018.extra.ERROR_MESSAGE", message);
                            intent.putExtra("com.taldenix.ikonsongs2018.extra.FILE", fromUri);
                            sendBroadcast(intent);
                        }
                    }
                })
            .execute(toPath);
        }
        else {

            // The file is already gone, so only the cache state is brought in line and no
            // broadcast other than any status change is sent.
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
        }

        return true;
    }

    /**
     * Ignored for an empty name, for a missing cache, or when the same file is already being
     * saved. Example: two SAVE_CACHE commands for a.dat in a row start the saver only once, until
     * a result for a.dat clears savingFile.
     */
    void saveCache( final String fileName) {
        if ((fileName == null) || (fileName.length() == 0)
        || (cache == null) || fileName.equals(savingFile)) {
            return;
        }

        // Call the service that handles saving
        Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

        // Set extra params (cache and file name)
        saverIntent.putExtra(
                "com.taldenix.ikonsongs2018.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        // The map itself travels in the intent as an AudioCacheMap extra, so the cache field must
        // hold that type when a save starts.
        saverIntent.putExtra("com.taldenix.ikonsongs2018.extra.FILENAME", fileName);

        // Save state
        saving = true;
        // The busy state is set before the saver starts, so a loadCache that arrives meanwhile is
        // parked.
        savingFile = fileName;

        startService(saverIntent);
    }

    // Load cache as a Parcelable
    void loadCache(final String fileName) {
        // A repeated request for the file currently being loaded is dropped; a request for a
        // different file goes on to replace the one being loaded.
        if ((fileName == null) || (fileName.length() == 0)
        || (cache == null) || fileName.equals(loadingFile)) {
            return;
        }

        // A load asked for while a save runs waits in pendingLoadFile
        if (saving) {
            // Example: with a.dat being saved, loadCache("b.dat") sets pendingLoadFile to b.dat
            // and returns. The SAVED, CANCELLED or ERROR result for a.dat then calls
            // loadCache("b.dat").
            pendingLoadFile = fileName;
            return;
        }

        // Call the service that handles loading
        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

        // Set extras (file name)
        loaderIntent.putExtra("com.taldenix.ikonsongs2018.extra.FILENAME", fileName);

        // Save state
        loading = true;
        // Only a LOADED broadcast naming this file will replace the cache.
        loadingFile = fileName;

        startService(loaderIntent);

        // if command was sent, reset the property
        if (fileName.equals(pendingLoadFile)) {
            // Clears the parked request once it has actually been sent to the loader.
            pendingLoadFile = "";
        }
    }

/////////////////////////////////////////////////////////////////////////////////
/////////// ---------- Broadcasting----------
/////////////////////////////////////////////////////////////////////////////////
    // Send the most general cache status change broadcast intent.
    final void broadcastStatus(String fromUri, CacheItem.CacheStatus status) {
        // Sent for every status change through the listener set on the cache, whatever caused the
        // change.
        Intent intent = new Intent();
        intent.setAction("com.taldenix.ikonsongs2018.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so receivers compare strings rather than
        // enum values.
        intent.putExtra("com.taldenix.ikonsongs2018.extra.STATUS", status.name());
        intent.putExtra("com.taldenix.ikonsongs2018.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.taldenix.ikonsongs2018.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The URI or file name is put in the FILENAME extra, while broadcastStatus uses FILE.
        intent.putExtra("com.taldenix.ikonsongs2018.extra.FILENAME", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.taldenix.ikonsongs2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A general error with FILE set to an empty string, for failures that carry no message or
        // name.
        intent.putExtra("com.taldenix.ikonsongs2018.extra.FILE", "");
        sendBroadcast(intent);
    }

////////////////////////////////////////////////////////////////////////////////////
// ---------- Broadcast receiver for the downloader broadcasts ----------
////////////////////////////////////////////////////////////////////////////////////
public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Turns FileDownloader broadcasts into AudioCache broadcasts and cache updates. URIs with no
     * item in the cache are ignored, so only downloads started by download() change anything.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // This is a separate if, not part of the else-if chain below; an action can match only one
        // branch either way.
        if ("com.taldenix.ikonsongs2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String fromUri = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // Moves the item to DOWNLOADING and relays the path given by the downloader.
                if (cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.taldenix.ikonsongs2018.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.taldenix.ikonsongs2018.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.taldenix.ikonsongs2018.extra.TO_PATH", toPath);
                    sendBroadcast(downloadingIntent);
                }
            }
        }

        if ("com.taldenix.ikonsongs2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.TO_PATH");
                    // The item is flagged as downloaded before its status is set, so isCached
                    // already returns true for anyone reacting to the DOWNLOADED status.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    // The autoplay flag sent in download() comes back through the downloader's
                    // broadcast and is passed on to clients.
                    boolean autoplay = intent.getBooleanExtra("com.taldenix.ikonsongs2018.extra.AUTOPLAY", false);

                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.taldenix.ikonsongs2018.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.taldenix.ikonsongs2018.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.taldenix.ikonsongs2018.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.taldenix.ikonsongs2018.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloadedIntent);
                }
            }
        } else if ("com.taldenix.ikonsongs2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (cache.hasItem(fromUri)) {
                    // A cancelled download only changes the status; the downloaded flag and the
                    // target path are kept.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                }
            }
        } else if ("com.taldenix.ikonsongs2018.FileDownloader.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (cache.hasItem(fromUri)) {
                    // Sets ERROR first, then relays a non-empty message in the FILE extra; with no
                    // message, broadcastError sends a bare ERROR.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    final String errorMsg = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.ERROR_MESSAGE");
                    if ((errorMsg != null) && (errorMsg.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.taldenix.ikonsongs2018.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.taldenix.ikonsongs2018.extra.FILE", errorMsg);
                        sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }
}

    // Broadcast receiver for the loader broadcasts
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Matching the file name against loadingFile drops results from a load that has been
         * superseded or that finished after onDestroy reset loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.taldenix.ikonsongs2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FILENAME");
                // Example: loadCache("b.dat") sets loadingFile to b.dat, so a later LOADED for
                // a.dat is ignored and one for b.dat replaces the cache.
                if ((fileName != null) && fileName.equals(loadingFile)) {
                    // The loaded cache
                    loadedFile = fileName;

                    // Take the loaded cache out of the intent
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.taldenix.ikonsongs2018.extra.AUDIO_CACHE");

                    // if command was sent, reset the property
                    if (fileName.equals(pendingLoadFile)) {
                        // The new cache is cast to AudioCacheMap, and the listener is attached
                        // again on the next statement; without it, status changes in the loaded
                        // map would not broadcast or reach the client.
                        pendingLoadFile = "";
                    }

                    // Again set the listener
                    cache.setListener(new AudioCacheStore.CacheListener() {
                        // Same routing as in onCreate: a STATUS_CHANGE broadcast, then the bound
                        // client listener.
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    // Broadcast success
                    Intent loadedIntent = new Intent();
                    // A LOADED broadcast is sent after the cache has been swapped, so clients that
                    // react to it read the new data.
                    loadedIntent.setAction("com.taldenix.ikonsongs2018.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.taldenix.ikonsongs2018.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);
                    // The busy state is cleared only after the swap, so duplicate loadCache calls
                    // for this file are ignored until then.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.taldenix.ikonsongs2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Broadcast about cancelling
                final String fileName = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FILENAME");
                // Cancelled and failed loads keep the old cache and old loadedFile and only send
                // the matching AudioCache broadcast.
                if ((fileName != null) && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.taldenix.ikonsongs2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FILENAME");
                // Uses the general broadcastError, so clients receive an ERROR with an empty FILE
                // extra.
                if ((fileName != null) && fileName.equals(loadingFile)) {
                    // Broadcast error
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

/////////////////////////////////////////////////////////////////////////////////////
// ---------- Broadcast receiver for the cache saver broadcasts ----------
/////////////////////////////////////////////////////////////////////////////////////
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Every terminal saver result for savingFile (saved, cancelled or error) clears the busy
         * state and then starts any parked load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.taldenix.ikonsongs2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FILENAME");
                // Results for other file names, such as the final save from onDestroy, are ignored
                // here.
                if ((fileName != null) && fileName.equals(savingFile)) {
                    // The cache is saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.taldenix.ikonsongs2018.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.taldenix.ikonsongs2018.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);
                    // saving must be false before loadCache below, or the parked request would be
                    // parked again.
                    saving = false;
                    savingFile = "";

                    // Load pending cache, if there is one
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        loadCache(pendingLoadFile);
                        // Cleared even if loadCache returned early, so a parked request is tried
                        // only once.
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.taldenix.ikonsongs2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile)) {
                    // Broadcast about cancelling
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFile = "";

                    // Load pending cache, if there is one
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        // A cancelled save still releases the parked load.
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.taldenix.ikonsongs2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save still releases the parked load, after the general error broadcast.
                final String fileName = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile)) {
                    // Cache saving failed, so the error is broadcast
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    // Load pending cache, if there is one
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        // The load runs even though the save failed, so the cache on disk may not
                        // hold the latest in-memory state.
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }
}
