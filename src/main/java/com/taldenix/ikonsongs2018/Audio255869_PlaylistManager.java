package com.taldenix.ikonsongs2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass handling asynchronous tasks (load, expand, save) on the
 * current playlist.<br/>
 * On load :<br/>
 * - deserialize the saved {@link Playlist} reading it from the given filename<br/>
 * On expand :<br/>
 * - executes playlist expansion in background using the track metadata serialized on playlist.<br/>
 * On save :<br/>
 * - serialize the current {@link Playlist} into the given filename
 * <p/>
 */
public class Audio255869_PlaylistManager extends IntentService {


    /**
     * This prefix builds every broadcast and action name, so changing it changes the strings that
     * senders and receivers must match.
     */
    private static final String TAG = "com.taldenix.ikonsongs2018.Audio255869.PlaylistManager";

    /**
     * Broadcast filter action sent by the playlist manager service when playlist has been saved
     */
    public static final String BC_PLAYLIST_SAVED = TAG + ".broadcast" + ".PLAYLIST_SAVED";

    /**
     * Broadcast filter action sent by the playlist manager service when playlist has been loaded
     */
    public static final String BC_PLAYLIST_LOADED = TAG + ".broadcast" + ".PLAYLIST_LOADED";

    /**
     * Broadcast filter action sent by the playlist manager service when playlist has NOT been loaded
     */
    public static final String BC_PLAYLIST_NOT_LOADED = TAG + ".broadcast" + ".PLAYLIST_NOT_LOADED";

    /**
     * Broadcast filter action sent by the playlist manager service when playlist has been expanded
     */
    public static final String BC_PLAYLIST_EXPANDED = TAG + ".broadcast" + ".PLAYLIST_EXPANDED";
    /**
     * Error status for playlist manager methods<br/>
     */
    public static final String BC_ERROR = TAG + ".broadcast" + ".ERROR";
    /**
     * Internal keys used for status queries
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Extra data names for broadcast notifications
     */
    public static final String EXTRA_FILENAME = "com.taldenix.ikonsongs2018.PlaylistManager.extra" + ".FILENAME";
    public static final String EXTRA_STATUS = "com.taldenix.ikonsongs2018.PlaylistManager.extra" + ".STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.taldenix.ikonsongs2018.PlaylistManager.extra" + ".PLAYLIST_ID";
    /**
     * Playlist manager internal settings shared preference file name
     */
    private static final String PREFS_NAME = "com.taldenix.ikonsongs2018.Audio255869.PlaylistManager";
    /**
     * Playlist manager loaded playlist
     */
    private static Playlist currentPlaylist = null;
    /**
     * Playlist manager internal status reference
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile flag indicating === true => task has been cancelled by user request.
     */
    private volatile boolean cancelled = false;
    /**
     * {@link Playlist.PlaylistFile} handler
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    /**
     * {@link Playlist.PlaylistExpander} handler
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Returns current playlist loaded from playlist manager
     *
     * @return the loaded playlist, null when none has been set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Executes load task of current {@link Playlist} deserializing it from given filename
     *
     * @param filename      file the playlist is read from
     * @param maxAgeMillis  maximum playlist age, not checked when not positive
     * @return              the loaded {@link Playlist}, null on error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load(), so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // When the file is cancelled or FAILED, result stays null. A cancel gets its
                // status from the caller, a failure ERROR_LOADING here.
                if (!playlistFile.isCancelled() &&
                    playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    // check playlist timestamp
                    long diff = now - playlistFile.timestamp;
                    // A negative diff means the saved timestamp is in the future, and it is
                    // treated as stale too. For example, with now = 1000 and timestamp = 1500,
                    // diff is -500.
                    if (maxAgeMillis > 0 &&
                      (diff < 0 ||
                       diff > maxAgeMillis )) {
                        // Leaves result null, so the caller broadcasts BC_PLAYLIST_NOT_LOADED
                        // carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // playlist not stale
                        result = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This must stay before the IOException catch, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * static method util returning the play list manager internal status
     * @param context   caller context (used to read private SharedPreferences)
     * @return          the stored {@link PlaylistStatus}, UNKNOWN when none has been stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. setStatus only ever stores name().
            result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Sets current {@link Playlist} content to received playlist.
     *
     * @param playlist          the pre-loaded playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Executes save task of current {@link Playlist} serializing it into given file.
     *
     * @param playlist  the current {@link Playlist}
     * @param filename  Java output stream filename
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null &&
             filename != null &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;

                    // write playlist data into the private application file
                    DataOutputStream stream = null;
                    try {
                        // MODE_PRIVATE replaces any existing file with the same name.
                        stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        // saving file content
                        playlistFile.write(stream);
                        playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
                    }
                    catch (IOException e) {
                        playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                        throw e;
                    }
                    finally {
                        if (stream != null) {
                            try {
                                // flush / close stream
                                stream.flush();
                                // An IOException from flush or close also reaches the outer catch,
                                // so status becomes ERROR_SAVING even when the file state is
                                // already DONE.
                                stream.close();
                            }
                            catch (IOException e) {
                                throw e;
                            }
                        }
                    }

                    // Set only after the stream is closed, so receivers of BC_PLAYLIST_SAVED find
                    // the complete file.
                    setStatus(PlaylistStatus.SAVED);

                    // send broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BC_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            // A null playlist, or a null or empty filename, is reported as ERROR_SAVING. The
            // filename extra is added only when it is non-null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets status item and store it into {@link SharedPreferences}
     *
     * @param newStatus the new {@link PlaylistStatus} status item.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // broadcastError reads this field, so setStatus must be called before broadcastError.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {

                editor.putString(KEY_STATUS, newStatus.name());
                // commit() writes synchronously, so the static readStatus helpers in other
                // components see the new status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast notifying an error condition together with the current status
     *
     * @param filename    associated load / save file name
     * @param playlistId  associated playlist id
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BC_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);

    }

    /**
     * Static util returning true when the playlist manager is loading or expanding
     * @param context   used to retrieve status from {@link SharedPreferences}
     * @return          true when is currently loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static util returning true when {@link Playlist} is expanding
     * @param context   used to retrieve status from {@link SharedPreferences}
     * @return          true when is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Static util returning true when the playlist manager is saving or expanding
     * @param context   used to retrieve status from {@link SharedPreferences}
     * @return          true when is currently saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving, because an expansion may end with a save.
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static util returning true when the playlist manager is loading, expanding or saving
     * @param context   used to retrieve status from {@link SharedPreferences}
     * @return          true when a task is currently running.
     */
    static boolean isRunning(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING ||
                status == PlaylistStatus.SAVING);
    }

    /**
     * Public constructor initializing the service
     */
    public Audio255869_PlaylistManager() {
        // Names the worker thread.
        super(Audio255869_PlaylistManager.class.getSimpleName());
    }

    /**
     * The system calls this only the first time the service is created
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The system calls this when the service is no longer used and is being destroyed
     */
    @Override
    public void onDestroy() {

        // not to change status while saving current playlist
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null &&
            (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING ||
             playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null &&
            (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
             expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time, so load, expand and save
     * never overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // load playlist(s) extras from intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 * 60 * 60 * 1000 = 86400000 ms, one day. A value
                // of zero or less disables the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    // load current playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancelled flag and the file and expander states are all checked, because
                    // a cancel may arrive through any of them while load() runs.
                    if (!cancelled &&
                        (playlistFile == null ||
                         !playlistFile.isCancelled()) &&
                        (expander == null ||
                         !expander.isCancelled())) {

                        if (playlist != null) {
                            // broadcast load complete action
                            if (playlist != null) {

                                // send broadcast
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BC_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers
                                // calling getCurrentPlaylist() get the loaded playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // A cancelled load discards any playlist that was read; the current
                        // playlist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                }
                else {
                    // A null or empty filename fails without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {

                    // Captured before expansion, so error broadcasts carry the base playlist's id.
                    String playlistId = basePlaylist.id;
                    // These four ids default to 0. Resource id 0 is invalid, so getStringArray
                    // throws Resources.NotFoundException unless all four extras are supplied.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check; savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

                    // execute playlist expansion of base playlist.
                    Playlist playlist = null;

                    // set status CANCELLED_EXPANDING when expansion has been cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (basePlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {

                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                            if (expander != null) {

                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;

                                files = res.getStringArray(filesId);
                                titles = res.getStringArray(titlesId);
                                descriptions = res.getStringArray(descriptionsId);
                                trackTypes = res.getStringArray(trackTypesId);

                                // set serialized properties common to all track metadata
                                expander.author     = basePlaylist.author;
                                expander.album      = basePlaylist.album;
                                expander.genre      = basePlaylist.genre;
                                expander.artwork    = basePlaylist.artwork;

                                // execute expansion
                                playlist = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).getResult();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcast playlist expanded
                        if (playlist != null) {

                            // send broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BC_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast and
                            // before the optional save.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The status then moves from EXPANDED to SAVING and ends as SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // save playlist being expanded
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once its arguments are valid.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Cancels the running task as soon as possible when a cancel action is received.
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A cancel is handled here on the main thread, because a queued intent would only reach
        // onHandleIntent after the running task ends. The volatile fields make these writes
        // visible to the worker thread.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {

            // Only ever set to true, so every later task of this instance sees itself as
            // cancelled.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued; onHandleIntent treats ACTION_CANCEL as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intent filter actions handled by the playlist manager
     */
    public static final String TAG_ACTION = TAG + ".action";
    public static final String ACTION_LOAD = TAG_ACTION + ".LOAD";
    public static final String ACTION_EXPAND = TAG_ACTION + ".EXPAND";
    public static final String ACTION_SAVE = TAG_ACTION + ".SAVE";
    public static final String ACTION_CANCEL = TAG_ACTION + ".CANCEL";

    /**
     * Internals command extras tags keys
     */
    public static final String TAG_EXTRA = "com.taldenix.ikonsongs2018.PlaylistManager.extra";
    /**
     * The extra keys use TAG_EXTRA, which differs from TAG, so they do not follow a change to TAG.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = TAG_EXTRA + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = TAG_EXTRA + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = TAG_EXTRA + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = TAG_EXTRA + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = TAG_EXTRA + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = TAG_EXTRA + ".SAVE_AFTER_EXPANDING";
}
