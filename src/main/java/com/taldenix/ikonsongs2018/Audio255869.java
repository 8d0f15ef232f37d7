package com.taldenix.ikonsongs2018;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio255869
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Static data
    private static boolean firstLaunch = true;
    /**
     * Static, so a single instance is shared by every Audio255869 object and outlives each
     * activity; isParentReachable passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    // Instance data
    int activityIndex = -1;
    /**
     * Tone request waiting on a permission answer, or -1 when none is pending. It survives the
     * trip to the system settings screen and is written to the saved instance state, so a
     * recreated activity can still finish the request.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode, also -1 when none; onActivityResult
     * resumes the request only when both fields differ from -1.
     */
    private int pendingItemIndex = -1;

    /**
     * The list the adapter shows; null until it is built from resources or delivered by the
     * playlist manager. It can be replaced by the service's own object when the two match, so
     * activity and service then share one Playlist instance.
     */
    private Playlist playlist;
    private AudioCacheLoader pendingLoader;

    /**
     * Last text passed to setTrackTitle; saved under "StatusText" and compared with the no_track
     * string to decide whether a Stopped state or now-playing update should blank the title.
     */
    private String statusText;
    /**
     * Root view of the track-info dialog layout; set only when onCreateDialog builds dialog 2, so
     * code that reads rows or the scroll position checks it for null first.
     */
    private View trackInfoView;
    /**
     * Set in onCreateOptionsMenu only while the refresh action is kept; when null,
     * showRefreshProgress records progressWhenReady so the spinner starts once the menu exists.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created and registered in onStart only when null, unregistered and nulled in onStop, so the
     * same receiver is never registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when a saved playlist file exists; onStop then saves the playlist and onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; restored from the saved state so a rotation
     * keeps the menu unchanged.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the menu was built; onCreateOptionsMenu consumes it.
     */
    private boolean progressWhenReady;
    /**
     * When true, the next service connection or refreshAdapter call plays track 0 and clears the
     * flag; onCreate always resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;

    // Saved instance data
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog; captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows; onPrepareDialog hides every row whose string
     * is null or empty, and shows a placeholder only for the title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener statistics built by fillTrackInfo from stream metadata; always "" for
     * file tracks so that row stays hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isTrackInfoChanged compares a live stream's url against this value to choose between
     * fetching metadata and showing the dialog with empty metadata; saved and restored under
     * "LastBad7Html".
     */
    volatile String lastTrackInfoHtml;
    /**
     * Item whose info is being fetched while spinner dialog 3 is up. It is saved as a Parcelable,
     * so a recreated activity knows a fetch was underway, and it is cleared once a result arrives
     * or the spinner is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled by the spinner's cancel listener and by onDestroy, and
     * cleared by every result path.
     */
    TrackInfoTask currentInfoTask;

    /**
     * Cached title view; nulled by playTrack and onStop so the next updateSeekBar rewrites the
     * title from the service.
     */
    private TextView titleView;
    /**
     * Exactly one of these two is visible at a time; updatePlayPauseButtons chooses which.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Re-found on each updateSeekBar call and nulled in onStop; its max is the track duration and
     * its progress the service position, both in the service's units.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Runs its runnable on its own handler after each interval while running is true;
     * startBlinking and stopBlinking own that flag.
     */
    private BlinkHelper blinkHelper;
    /**
     * The visibility the next blink run applies to the current time text.
     */
    private boolean blinkVisible = false;

    /**
     * Each receiver field is non-null exactly while its receiver is registered, between onStart
     * and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so each use checks it.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection;

    /**
     * Null until the cache service connects; menu actions fall back to started-service intents
     * when it is missing.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    /**
     * Cleared in onStop after unbinding, so the next onStart binds again.
     */
    private boolean cacheBound;

    /**
     * A fresh task is started on every cache connection and cancelled in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * True from onServiceConnected until a disconnect or onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Created without a Looper argument, so it posts to the thread that constructs the activity;
     * dialog work from task callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so pausing ends the
     * loop and updateSeekBar starts it again.
     */
    private Runnable progressUpdater;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new status message replaces the shown text instead of queuing
     * another toast.
     */
    private Toast statusToast = null;

    /**
     * Colour for active controls and text; defaults to white at alpha 0xDF until applyColorTheme
     * computes it.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour for inactive shuffle and repeat indicators; the active states use accentColor
     * instead.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * These flags gate both the context menu entries and their handlers; all start true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    private int toolbarColor;
    /**
     * Rotation of the default display at onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;


    /**
     * Builds the two service connections, the blink helper and the progress updater; the anonymous
     * classes read the activity's fields when they run, so they always see the current playlist
     * and service.
     */
    public Audio255869() {
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                // The binder is a CacheBinder whose serviceRef yields the AudioService instance.
                CacheBinder binder = (CacheBinder)service;
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;

                // Runs first so the seek bar and title reflect the service as soon as the
                // connection exists.
                updateSeekBar();

                // A service already paused when the screen returns resumes the blinking time text.
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }

                // See if we need to change our playlist to match the service's playlist
                if ((playlist != null) && (audioService != null))
                {
                    // Three outcomes: an empty service takes our list, a matching service list
                    // replaces ours so both share one object, and any other list is left alone so
                    // the service keeps playing it while we show our own.
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList == null) || (serviceList.size() == 0))
                    {
                        // Service playlist is empty or doesn't exist, so give it ours
                        audioService.setPlaylist(playlist);
                        // Handing the list over with start index 0 and autoplay off does not start
                        // playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.matches(serviceList))
                    {
                        // Use the service's copy of the same playlist
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the same object so its rows follow the
                        // service's changes to the list.
                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                    // A pending refresh started before the connection now plays the first track.
                    if (refreshPending)
                    {
                        playTrack(0);
                        refreshPending = false;
                    }
                }

                // Indicators are redrawn from the stored preferences, not from the service.
                updateIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // On connection this names the cache file for this activity and starts a status
        // reconciliation.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                CacheBinder binder = (CacheBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                // No file loaded: load ours. Another file loaded: save that one and queue ours as
                // pendingLoadFile. Same file: clear any queued load.
                String newLoad = "Audio255869_cache.dat";
                if (newLoad.length() > 0) {
                    if ((audioCacheService.loadedFile == null) || (audioCacheService.loadedFile.length() == 0)) {
                        audioCacheService.loadCache(newLoad);
                    } else if (!newLoad.equals(audioCacheService.loadedFile)) {
                        audioCacheService.pendingLoadFile = newLoad;
                        audioCacheService.saveCache(audioCacheService.loadedFile);
                    } else {
                        audioCacheService.pendingLoadFile = "";
                    }
                }
                // Each connection gets a new task, because an AsyncTask can only be executed once.
                cacheStatusTask = new CacheStatusTask();
                cacheStatusTask.activity = Audio255869.this;
                cacheStatusTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Clearing cacheBound lets the next onStart bind again.
                cacheBound = false;
                pendingLoader = null;
            }
        };

        // Toggles the visibility of the current time text while playback is paused
        blinkHelper = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Each run alternates VISIBLE and INVISIBLE, which makes the paused time
                    // blink.
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service position once a second while playing.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null)
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none; the text then shows 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeUtils.formatTime(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    }
            }
        };
    }

    /**
     * Lowercasing "Audio" makes this always return "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for an item. Title "Song" with album "A" and year "2001" gives "Song (A,
     * 2001)"; a url is appended after a space when showsUrl is true; with no title the url alone
     * is used, and with neither the text is "". The result is always passed through the
     * listening_to format string.
     */
    private String describeItem(AudioItem item)
    {
        String text;
        if (item != null) {
            text = item.title;
            if ((text != null) && (text.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    // The parenthesised part lists album, artist and year in that order,
                    // comma-separated, skipping empty ones; artist "B" alone gives "Song (B)".
                    String details = text + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                // Without a title the url stands alone and the details are not added.
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(com.taldenix.ikonsongs2018.R.string.listening_to, text);
    }

    /**
     * Accepts exactly one RingtoneManager type. A combination such as 3 throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int typeFlags)
    {
        // The label is inserted into the toasts that explain why a tone could not be set.
        String label;
        switch (typeFlags)
        {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(com.taldenix.ikonsongs2018.R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(com.taldenix.ikonsongs2018.R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(com.taldenix.ikonsongs2018.R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + typeFlags);
        }
        return label;
    }

    /**
     * A missing TelephonyManager still counts as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device with no phone radio, such as a Wi-Fi-only tablet; the
        // ringtone entry is then hidden and ringtone requests are refused.
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            telephony = false;
        return telephony;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so this returns
     * true; from API 23 the user grants it on a system screen, which Settings.System.canWrite
     * reports.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of setting a tone without write-settings access. The pending pair is stored and a
     * dialog offers the system screen; onActivityResult for request code 50 then checks again and
     * continues into requestStorageAndSetTone.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(com.taldenix.ikonsongs2018.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any button other than OK, and cancelling, drops the pending request; only OK
                // keeps it for onActivityResult.
                switch (which) {
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings entry for this app rather than a list
                        // of apps.
                        intent.setData(Uri.parse("package:com.taldenix.ikonsongs2018"));
                        startActivityForResult(intent, 50);
                        return;
                }
            }
        }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Requests Manifest.permission.WRITE_EXTERNAL_STORAGE and sets the specified tone to the item at the specified index in the playlist.
     */
    private void requestStorageAndSetTone(final int requestCode, final int itemIndex)
    {
        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and map to the
        // RingtoneManager types. The code is also the permission request code, so
        // onRequestPermissionsResult can tell them apart.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Already granted: the tone is set at once. Otherwise the permission is requested, with an
        // explanation first if the system asks for one, and onRequestPermissionsResult finishes
        // using the same code.
        int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted != PackageManager.PERMISSION_GRANTED)
        {
            // The system returns true here after an earlier denial that was not marked as final,
            // which is when the explanation dialog is shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                int message = com.taldenix.ikonsongs2018.R.string.file_save_permission_request;
                showPermissionDialog(getString(message), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is passed as the permission request
                                        // code, so the result is routed to the matching tone type.
                                        ActivityCompat.requestPermissions(Audio255869.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A code outside 1 to 3 sets nothing but still clears the pending pair.
            switch (requestCode) {
                case 1:
                    setRingtoneOfItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Sets the specified tone to the item at the specified index in the playlist.
     *
     * @param itemIndex  The index of the item to set.
     * @param setTypeFlags  The kind of tone to set, a RingtoneManager type.
     */
    private void setRingtoneOfItem(int itemIndex, int setTypeFlags)
    {
        // A read-only mount is refused, because setting a tone needs to write.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            String mountedMessage = getString(com.taldenix.ikonsongs2018.R.string.unable_to_set_no_external_storage, getSetTypeLabel(setTypeFlags));
            Toast.makeText(this, mountedMessage, Toast.LENGTH_LONG).show();
            return;
        }
        // Checks run in order: playlist present, valid index, not a live stream, and telephony
        // present for ringtones; only then does SetRingtoneService receive the work.
        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemIndex)) {
                audioItem = playlist.getItem(itemIndex);
            }
            if (audioItem != null)
            {
                // A live stream is refused with its own message.
                if (audioItem.source.isLiveStream())
                {
                    String liveMessage = getString(com.taldenix.ikonsongs2018.R.string.unable_to_set_live_stream, getSetTypeLabel(setTypeFlags));
                    Toast.makeText(this, liveMessage, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (setTypeFlags == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, com.taldenix.ikonsongs2018.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else
                {
                    // The service receives the item itself, the playlist's asset folder and the
                    // RingtoneManager type; its result is broadcast as RINGTONE_SET or ERROR.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.taldenix.ikonsongs2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.taldenix.ikonsongs2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.taldenix.ikonsongs2018.SetRingtoneService.RINGTONE_TYPE", setTypeFlags);
                    startService(intent);
                }
            } else
            {
                Toast.makeText(this, com.taldenix.ikonsongs2018.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, com.taldenix.ikonsongs2018.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Order matters: controls are inflated before their buttons are looked up, the recycler exists
     * before any playlist can be shown, and saved flags are read before the playlist-source
     * decision that uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.taldenix.ikonsongs2018.R.string.Audio255869_activity_title);

        // The player controls come from a ViewStub that is replaced by the music_controls layout
        // on first inflate.
        ViewStub stub = findViewById(com.taldenix.ikonsongs2018.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.taldenix.ikonsongs2018.R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            // If inflation returns no view the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons found here are cached in fields that updatePlayPauseButtons reuses.
        if (playButton == null) {
            playButton = findViewById(com.taldenix.ikonsongs2018.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(com.taldenix.ikonsongs2018.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Find previous and next buttons and set them up
        ImageButton prevButton = findViewById(com.taldenix.ikonsongs2018.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(com.taldenix.ikonsongs2018.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Find shuffle and repeat indicators and set them up
        ImageButton shuffleView = findViewById(com.taldenix.ikonsongs2018.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }

        ImageButton repeatView = findViewById(com.taldenix.ikonsongs2018.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        // recyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler; fixed size means item changes do not resize the list itself.
        recyclerView = findViewById(com.taldenix.ikonsongs2018.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index in the list of activity classes
        if (activityIndex == -1)
        {
            // Finds this class among the activity_000_classes entries by prefixing each entry with
            // the package name; for example entry "Audio255869" matches
            // com.taldenix.ikonsongs2018.Audio255869. With no match activityIndex stays -1.
            // ActivityTitles.getTitle uses it for the fallback share text.
            String[] classNames = getResources().getStringArray(com.taldenix.ikonsongs2018.R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = 0;
            int size = classNames.length;
            while (index < size)
            {
                if (className.equals(packagePrefix + classNames[index]))
                {
                    activityIndex = index;
                    break;
                }
                index++;
            }
        }

        boolean extractedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means an info fetch was underway; extractedTrackInfo then
            // forces a zero age limit on the playlist load below.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                extractedTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Only the title text is restored here; the time and seek bar are rebuilt from the
                // service in updateSeekBar.
                setTrackTitle(statusText);
            }
            // These flags shape the options menu and the playlist source decision below, so they
            // are read before it.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        }

        refreshPending = false;
        // If the playlist manager is idle, a saved playlist is loaded asynchronously or, without
        // one, the list is built from resources at once. If the manager is still running, its
        // broadcasts will deliver the list and only the flags and spinner are set here.
        if (!Audio255869_PlaylistManager.isRunning(this))
        {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; onRestart passes the same value as
                // a literal.
                long maxAge = 24 * 60 * 60 * 1000;
                // A zero limit is passed when the info dialog or a fetch is being restored.
                if ((showingTrackInfo) || (extractedTrackInfo)) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else
            {
                // FROM_RESOURCES reads the four string arrays as parallel lists: entry i of files,
                // titles, descriptions and types together describe track i.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistPath = "Audio255869/playlist_736605_681005_255869";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                Resources res = getResources();
                expander.setTracks(res.getStringArray(com.taldenix.ikonsongs2018.R.array.Audio255869_track_files), res.getStringArray(com.taldenix.ikonsongs2018.R.array.Audio255869_track_titles), res.getStringArray(com.taldenix.ikonsongs2018.R.array.Audio255869_track_descriptions), res.getStringArray(com.taldenix.ikonsongs2018.R.array.Audio255869_track_types));
                expander.listingMode = Playlist.ListingMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                // This path has the playlist synchronously, so the adapter can be created now.
                refreshAdapter();
            }
        } else
        {
            // After a configuration change the flags come from the saved state instead.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                refreshNeeded = playlistExpandable;
            }
            // An expansion still in progress shows the refresh spinner.
            if (Audio255869_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(com.taldenix.ikonsongs2018.R.id.contentAdLayout);
        AdHelper.setUpContentAd(this, layout);

        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar colour is known yet, so the colours come from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Asynchronous; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
     * playlistReceiver. A file older than maxAgeMillis ms is not used, per the MAX_AGE extra.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.taldenix.ikonsongs2018.Audio255869.PlaylistManager.action.LOAD", null, this, Audio255869_PlaylistManager.class);
        intent.putExtra("com.taldenix.ikonsongs2018.PlaylistManager.extra.FILENAME", "Audio255869_playlist.json");
        intent.putExtra("com.taldenix.ikonsongs2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Uses the managed-dialog API: dialog 2 shows track info and dialog 3 is the spinner shown
     * during a fetch. A dialog is created once per id until removeDialog discards it, and
     * onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog alertDialog = null;

        switch (id)
        {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated with no parent and kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState read views from it later.
                trackInfoView = layoutInflater.inflate(com.taldenix.ikonsongs2018.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(builder.getContext().getText(com.taldenix.ikonsongs2018.R.string.track_info_dialog_title));
                alertDialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag, so onSaveInstanceState no longer
                        // records the dialog as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String progressMessage = getString(com.taldenix.ikonsongs2018.R.string.getting_track_info);
                progressDialog.setMessage(progressMessage);
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes dialog 3, so the next request
                // builds a fresh spinner.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                alertDialog = progressDialog;
                break;
            default:
                alertDialog = super.onCreateDialog(id);
        }
        return alertDialog;
    }

    /**
     * For dialog 2 the rows are filled from the trackInfo fields; for dialog 3 the info fetch
     * starts here, each time the spinner is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are filled before showDialog(2) runs, so the rows always show the latest
            // values.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView title = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.title_text);
                if (title != null) {
                    // An empty title shows a placeholder; the other rows instead hide heading,
                    // divider line and text together with GONE so no blank space is left.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        title.setText(getString(com.taldenix.ikonsongs2018.R.string.track_has_no_title));
                    } else {
                        title.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.artist_line);
                TextView artist = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.album_line);
                TextView album = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.year_line);
                TextView year = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.description_line);
                final TextView description = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; before layout the view has
                            // no content height and scrollTo would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The local copy shadows the field, so the callbacks keep the item after the field is
            // cleared.
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                // Live streams fetch station metadata only when the url differs from
                // lastTrackInfoHtml; otherwise the dialog opens with empty metadata, showing only
                // title and description.
                if (pendingTrackInfoItem.source.isLiveStream()) {
                    if (isTrackInfoChanged(pendingTrackInfoItem.url)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        MetadataTask task = new MetadataTask(new MetadataTask.Listener() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                showTrackInfoDialog(pendingTrackInfoItem, metadata);
                            }
                        });
                        currentInfoTask = task;
                        task.execute(pendingTrackInfoItem.url);
                    } else {
                        showTrackInfoDialog(pendingTrackInfoItem, TrackMetadata.empty());
                    }
                } else {
                    // File tracks read their tags; the callback closes the spinner and prefers a
                    // non-empty tag title over the playlist title.
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year) {
                            Audio255869.this.currentInfoTask = null;
                            Audio255869.this.pendingTrackInfoItem = null;
                            removeDialog(3);
                            // An empty tag title falls back to the playlist's title, while album,
                            // artist and year come straight from the tags and may be empty.
                            if ((title != null) && (title.length() > 0)) {
                                trackInfoTitle = title;
                            } else {
                                trackInfoTitle = pendingTrackInfoItem.title;
                            }
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            // Files have no station statistics, so that row stays hidden.
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingTrackInfoItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset tracks are read through a file descriptor under the playlist folder,
                    // unless the folder is null or "". For example, folder "music" and url "a.mp3"
                    // give "music/a.mp3". A spinner restored while the saved playlist still loads
                    // uses the bundled folder.
                    if (pendingTrackInfoItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        currentInfoTask = task;
                        try {
                            String prefix = "";
                            String url = pendingTrackInfoItem.url;
                            String folder = (playlist != null) ? playlist.folder : "Audio255869/playlist_736605_681005_255869";
                            if (folder != null) {
                                if (!"".equals(folder)) {
                                    prefix = folder + "/";
                                }
                            }
                            String fullPath = prefix + url;
                            // openFd throws an IOException when the path is missing from the
                            // assets or cannot be opened as a descriptor, which leads to the catch
                            // below.
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // On failure the dialog still opens, showing only the item's own title
                            // and description; the work is posted so it runs after the current
                            // prepare call has returned.
                            e.printStackTrace();
                            currentInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        fillTrackInfo(pendingTrackInfoItem, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask task2 = new StreamTrackInfoTask(callback);
                        currentInfoTask = task2;
                        task2.execute(pendingTrackInfoItem.url);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * A null url counts as unchanged, so the dialog opens without a fetch.
     */
    private boolean isTrackInfoChanged(String url) {
        return (url != null) && (!url.equals(lastTrackInfoHtml));
    }

    /**
     * With real metadata the title becomes the item title, a blank line and the stream title, for
     * example "Radio\n\nNow Song" with the platform line separator; the shoutcast text stacks five
     * lines: online or offline, current of total listeners, peak, maximum and bitrate. Without
     * metadata only title and description remain, and artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // TrackMetadata.empty() is compared by reference, so only that shared instance counts as
        // no metadata.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (metadata.online != 0 ? getString(com.taldenix.ikonsongs2018.R.string.metadata_status_online) : getString(com.taldenix.ikonsongs2018.R.string.metadata_status_offline) ) + lineSeparator + getString(com.taldenix.ikonsongs2018.R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) + lineSeparator + getString(com.taldenix.ikonsongs2018.R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(com.taldenix.ikonsongs2018.R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(com.taldenix.ikonsongs2018.R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task fields are cleared at once; the dialog switch is posted through handler so it runs
     * on the handler's thread in one step.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        currentInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isTrackInfoChanged(item.url);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. The result code is
        // not read; canWriteSettings is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    // Resumes with the stored code and index, moving on to the storage permission
                    // step.
                    requestStorageAndSetTone(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // Called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK and Cancel share one click listener that switches on the button id; back or touching
     * outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onYesNo, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onYesNo);
        builder.setNegativeButton(builder.getContext().getText(android.R.string.cancel), onYesNo);
        builder.setOnCancelListener(onCancel).create().show();
    }

    /**
     * Maps request codes 1, 2 and 3 back to the RingtoneManager types. grantResults can be empty
     * when the request is interrupted. Pending values are cleared for every code, including ones
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // Index 0 is the single permission that was requested.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The same array that onCreate searches for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.taldenix.ikonsongs2018.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * A background of -1 means no toolbar colour; otherwise the player controls bar takes the
     * toolbar colour so the two match.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(com.taldenix.ikonsongs2018.R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(primaryColor);
    }

    /**
     * The accent is the supplied colour or, for -1, the contrast of the toolbar theme's text
     * colour; the tint blends that text colour with the accent. If the theme attribute does not
     * resolve, the accent keeps its last value and the tint equals the accent.
     */
    private void applyColorTheme(int primaryColor) {
        if (primaryColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, com.taldenix.ikonsongs2018.R.attr.toolbar_theme);
            if (themeRes != 0) {
                int textColor = ThemeUtils.getTextColor(this, themeRes);
                accentColor = ThemeUtils.getContrastColor(textColor);
            }
        } else {
            accentColor = primaryColor;
        }

        tintColor = accentColor;
        int themeRes = ThemeUtils.resolveResourceId(this, com.taldenix.ikonsongs2018.R.attr.toolbar_theme);
        if (themeRes != 0) {
            int textColor = ThemeUtils.getTextColor(this, themeRes);
            tintColor = ThemeUtils.blendColors(textColor, accentColor);
        }

        ImageView playIcon = findViewById(com.taldenix.ikonsongs2018.R.id.play);
        if (playIcon != null) {
            // SRC_IN paints the colour through the icon's shape, keeping its transparency.
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(com.taldenix.ikonsongs2018.R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(com.taldenix.ikonsongs2018.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentText = findViewById(com.taldenix.ikonsongs2018.R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(accentColor);
        }

        ImageView prevIcon = findViewById(com.taldenix.ikonsongs2018.R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(com.taldenix.ikonsongs2018.R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(com.taldenix.ikonsongs2018.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
            // updateRepeatIndicator switch them to the accent when active.
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(com.taldenix.ikonsongs2018.R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = findViewById(com.taldenix.ikonsongs2018.R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.taldenix.ikonsongs2018.R.string.Audio255869_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Supplies audio_main, which must hold the music_controls stub, the recycler and the content
     * ad layout that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(com.taldenix.ikonsongs2018.R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.taldenix.ikonsongs2018.R.menu.audio_list_options_menu, menu);

        // The share action is either removed or pinned to the toolbar with its own icon.
        if (!shareActionEnabled) {
            menu.removeItem(com.taldenix.ikonsongs2018.R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(com.taldenix.ikonsongs2018.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.taldenix.ikonsongs2018.R.drawable.ic_share_black_24dp);
            }
        }

        // The refresh item is kept only for saved playlists; a spinner requested before the menu
        // existed starts now.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(com.taldenix.ikonsongs2018.R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.taldenix.ikonsongs2018.R.id.refresh);
        }
        // The base class's overload receives the inflater and menu, with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat items always match
     * the stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.taldenix.ikonsongs2018.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.taldenix.ikonsongs2018.R.id.shuffle_mode_off : com.taldenix.ikonsongs2018.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.taldenix.ikonsongs2018.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = com.taldenix.ikonsongs2018.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = com.taldenix.ikonsongs2018.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.taldenix.ikonsongs2018.R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = com.taldenix.ikonsongs2018.R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist index, so
     * onContextItemSelected recovers both from the chosen item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Invalid or missing rows get no entries at all.
        if (playlist == null) {return;}
        if (!playlist.isValidIndex(itemIndex)) {return;}

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Group 6 opens track info; it appears only when the item exists.
            menu.add(6, itemIndex, 0, com.taldenix.ikonsongs2018.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.taldenix.ikonsongs2018.R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setRingtoneOfItem.
        if ((ringtoneEnabled) && (hasTelephony())) {
            menu.add(1, itemIndex, 0, com.taldenix.ikonsongs2018.R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, itemIndex, 0, com.taldenix.ikonsongs2018.R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, itemIndex, 0, com.taldenix.ikonsongs2018.R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, itemIndex, 0, com.taldenix.ikonsongs2018.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // The item id is the playlist index placed there by onCreateItemContextMenu.
        if (itemId != -1) {
            // The item id holds the index of the playlist item
            int itemIndex = itemId;
            switch (item.getGroupId()) {
                // Tone groups 1 to 3 check write-settings access first; with it they go straight
                // to the storage step, otherwise through the settings screen.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetTone(1, itemIndex);
                        } else requestWriteSettingsAndSet(1, itemIndex);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetTone(2, itemIndex);
                        } else requestWriteSettingsAndSet(2, itemIndex);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetTone(3, itemIndex);
                        } else requestWriteSettingsAndSet(3, itemIndex);
                    }
                    break;
                // Shares describeItem's text, falling back to listening_to with the activity title
                // when the text is empty.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0)
                                {
                                    String appName = ActivityTitles.getTitle(this, activityIndex);
                                    shareText = getString(com.taldenix.ikonsongs2018.R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, com.taldenix.ikonsongs2018.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.taldenix.ikonsongs2018.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Storing the item before showDialog(3) is required, because onPrepareDialog
                // starts the fetch from that field.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 queue a download with and without autoplay. The bound service
                // is called directly, and without it the same request goes as a started-service
                // intent; with AUTOPLAY true, AudioCacheServiceReceiver plays the track once the
                // cache reports it.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLiveStream()))
                        {
                            if (audioCacheService != null) {
                                // The third argument matches the AUTOPLAY value the intent path
                                // sends for the same group.
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.taldenix.ikonsongs2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taldenix.ikonsongs2018.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.taldenix.ikonsongs2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLiveStream()))
                        {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.taldenix.ikonsongs2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taldenix.ikonsongs2018.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.taldenix.ikonsongs2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download, but only while the cache reports DOWNLOADING; the
                // cancel goes to FileDownloader through the cache service's context.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            String url = audioItem.url;
                            if ((audioCacheService.cache != null) &&
                                    (url != null) && (url.length() > 0))
                            {
                                CacheItem.CacheStatus status = audioCacheService.cache.getStatus(url);
                                if (status == CacheItem.CacheStatus.DOWNLOADING)
                                {
                                    Intent cancelRequest = new Intent("com.taldenix.ikonsongs2018.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    cancelRequest.putExtra("com.taldenix.ikonsongs2018.extra.FROM_URI", url);
                                    audioCacheService.startService(cancelRequest);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the service plays our playlist and the
                // index is playable.
                case 16:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.canPlay(itemIndex))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                case 17:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.canPlay(itemIndex))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                // Group 18 resets stored progress to 0; if the service is playing our list it also
                // seeks to 0. Rows are redrawn only when something was reset.
                case 18:
                    if ((audioService != null) &&
                            (playlist != null))
                    {
                        boolean progressReset = false;
                        if ((playlist.matches(audioService.getPlaylist())) && (playlist.canPlay(itemIndex)) ) {
                            progressReset = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(itemIndex), 0);
                            }
                        }
                        else if (audioCacheService != null)
                        {
                            progressReset = true;
                            audioCacheService.setProgress(playlist.urlAt(itemIndex), 0);
                        }

                        if (progressReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Group 19 deletes the cached file, through the service when bound and by intent
                // otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.taldenix.ikonsongs2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taldenix.ikonsongs2018.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            default:
                isHandled = false;
                break;
            case com.taldenix.ikonsongs2018.R.id.share:
            {
                // Share text comes from the service's current track when it has one, skipping the
                // no_track placeholder title and appending the url when showsUrl allows; otherwise
                // it comes from the playlist's current item; an empty result falls back to the
                // activity title.
                String shareText = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String currentTitle = audioService.getTitle();
                    if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(com.taldenix.ikonsongs2018.R.string.no_track)))) {
                        shareText = getString(com.taldenix.ikonsongs2018.R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.showsUrl())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = describeItem(playlist.currentItem());
                }

                if (shareText.length() == 0)
                {
                    String appName = ActivityTitles.getTitle(this, activityIndex);
                    shareText = getString(com.taldenix.ikonsongs2018.R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            // isHandled is set false, so the return value comes from the base class after the mode
            // has changed.
            case com.taldenix.ikonsongs2018.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;

            case com.taldenix.ikonsongs2018.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;

            // The repeat items change the mode only when a playlist exists; otherwise the base
            // class handles them.
            case com.taldenix.ikonsongs2018.R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    isHandled = false;
                break;

            case com.taldenix.ikonsongs2018.R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    isHandled = false;
                break;

            case com.taldenix.ikonsongs2018.R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    isHandled = false;
                break;

            // Saves the scroll position and state first, so refreshAdapter can scroll back after
            // the expanded list arrives.
            case com.taldenix.ikonsongs2018.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case com.taldenix.ikonsongs2018.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case com.taldenix.ikonsongs2018.R.id.goto_current_track:
                Toast.makeText(this, com.taldenix.ikonsongs2018.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        return (isHandled) || (super.onOptionsItemSelected(item));
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The template playlist is handed to the manager through its static setCurrentPlaylist before the
     * service starts. The manager fills it from the four resource arrays and saves it to
     * Audio255869_playlist.json. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.taldenix.ikonsongs2018.Audio255869.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio255869_PlaylistManager.class);
        // This template carries only the path and modes; the manager reads the tracks from the
        // resource ids sent in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistPath = "Audio255869/playlist_736605_681005_255869";
        expander.listingMode = Playlist.ListingMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio255869_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.taldenix.ikonsongs2018.PlaylistManager.extra.FILES_RES_ID", com.taldenix.ikonsongs2018.R.array.Audio255869_track_files);
        intent.putExtra("com.taldenix.ikonsongs2018.PlaylistManager.extra.TITLES_RES_ID", com.taldenix.ikonsongs2018.R.array.Audio255869_track_titles);
        intent.putExtra("com.taldenix.ikonsongs2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.taldenix.ikonsongs2018.R.array.Audio255869_track_descriptions);
        intent.putExtra("com.taldenix.ikonsongs2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.taldenix.ikonsongs2018.R.array.Audio255869_track_types);
        intent.putExtra("com.taldenix.ikonsongs2018.PlaylistManager.extra.FILENAME", "Audio255869_playlist.json");
        intent.putExtra("com.taldenix.ikonsongs2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Without a menu yet the spinner is deferred through progressWhenReady.
        showRefreshProgress();
    }

    /**
     * The stored preference wins over the playlist and the service; because the default is OFF,
     * the fallbacks apply only when no preferences object is returned. valueOf throws if the
     * stored name is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs = getSharedPreferences("com.taldenix.ikonsongs2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            ret = Playlist.RepeatMode.valueOf(name);
        }
        if (ret == null) {
            if (playlist != null)
                ret = playlist.repeatMode;
            else if (audioService != null)
                ret = audioService.getRepeatMode();
            else
                ret = Playlist.RepeatMode.OFF;
        }
        return ret;
    }

    /**
     * Same rules as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode ret = null;
        SharedPreferences prefs = getSharedPreferences("com.taldenix.ikonsongs2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            ret = Playlist.ShuffleMode.valueOf(name);
        }
        if (ret == null)
        {
            if (playlist != null)
                ret = playlist.shuffleMode;
            else if (audioService != null)
                ret = audioService.getShuffleMode();
            else
                ret = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return ret;
    }

    /**
     * Writes to this activity's private preferences: listIndex is the first fully visible row, and
     * playerState and currentTrack are added when a playlist exists. refreshAdapter scrolls back
     * to listIndex.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, which is stored as row 0.
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == -1)
                firstCompletelyVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before any reload
                    // starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves our playlist's cursor even with no service; the play intent is sent only when the
     * adapter's list has the index and a service reference exists, passing the index as
     * TRACK_INDEX.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if ((adapter != null) && (adapter.playlist != null)) {
            item = adapter.playlist.getItem(itemIndex);
        }
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.taldenix.ikonsongs2018.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Nulling the cached title makes the next updateSeekBar write the new track's title.
            titleView = null;
            // audioService stays set after onStop unbinds, so serviceBound can be false here; the
            // activity then binds again with the same intent.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only while the service plays from a list matching ours; UI updates driven by the
     * service are gated on it.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The manager takes the playlist from its static slot, so setCurrentPlaylist must run before
     * the SAVE intent starts it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.taldenix.ikonsongs2018.Audio255869.PlaylistManager.action.SAVE", null, this, Audio255869_PlaylistManager.class);
        intent.putExtra("com.taldenix.ikonsongs2018.PlaylistManager.extra.FILENAME", "Audio255869_playlist.json");
        Audio255869_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use with this activity as context and as both listeners; later
     * calls swap the list. It then restores the saved scroll position.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
                recyclerView.setAdapter(adapter);
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if ((refreshPending) && (playlist != null) && (audioService != null))
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // A pending refresh plays track 0 when the service is still loading, or is paused
                // on a different list.
                if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
                refreshPending = false;
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * True only when the cache service is bound and a file exists at its target path for the url.
     */
    private boolean isCachedFileAvailable(String url)
    {
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getTargetPath(url)).exists();
    }

    /**
     * Hands a new list to the service while keeping the service's current track. If our list
     * differs from the service's and the service's list does not match the new one, nothing is
     * handed over. Otherwise the current item is found in the new list first by equals, then by
     * url ignoring case.
     */
    private void setPlaylistOnService(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                Playlist current = playlist;
                boolean samePlaylist;
                // Two distinct objects count as the same list when all ten fields compare equal.
                if (current == serviceList) {
                    samePlaylist = true;
                } else if (current != null) {
                    samePlaylist = ObjectUtils.equal(serviceList.listingMode, current.listingMode)
                            && ObjectUtils.equal(serviceList.defaultShuffleMode, current.defaultShuffleMode)
                            && ObjectUtils.equal(serviceList.defaultRepeatMode, current.defaultRepeatMode)
                            && ObjectUtils.equal(serviceList.folder, current.folder)
                            && ObjectUtils.equal(serviceList.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(serviceList.sourceId, current.sourceId)
                            && ObjectUtils.equal(serviceList.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(serviceList.flags, current.flags)
                            && ObjectUtils.equal(serviceList.items, current.items)
                            && ObjectUtils.equal(serviceList.shuffledItems, current.shuffledItems);
                } else {
                    samePlaylist = false;
                }
                if (!samePlaylist)
                {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // When the service list's current index already holds the playing item, that
                    // index is reused in the new list; otherwise a search runs. For example, a
                    // playing "b.mp3" found as "B.MP3" at position 5 makes 5 the new current
                    // index.
                    if ((index == -1) || !AudioItem.sameTrack(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        index = -1;
                        if (serviceItem != null)
                        {
                            // try to find item by object comparison
                            if (newPlaylist.items != null)
                            {
                                int count = newPlaylist.items.size();
                                for (int itemIndex = 0; itemIndex < count; itemIndex++)
                                {
                                    if (serviceItem.equals(newPlaylist.items.get(itemIndex)))
                                    {
                                        index = itemIndex;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                // try to find item by URL comparison
                                String serviceUrl = serviceItem.url;
                                if ((newPlaylist.items != null) && (serviceUrl != null))
                                {
                                    int count = newPlaylist.items.size();
                                    for (int itemIndex = 0; itemIndex < count; itemIndex++)
                                    {
                                        if (serviceUrl.equalsIgnoreCase(newPlaylist.items.get(itemIndex).url))
                                        {
                                            index = itemIndex;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's player state so the rows show the right state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached also when the service had no list, which then receives the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!("com.taldenix.ikonsongs2018.SetRingtoneService.RINGTONE_SET".equals(action)))
            {
                "com.taldenix.ikonsongs2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays our playlist, so another list's
            // events never touch this screen.
            if (isPlaylistActive()) {
                if (!("com.taldenix.ikonsongs2018.broadcast.STATE_CHANGED".equals(action))) {
                    if (!("com.taldenix.ikonsongs2018.broadcast.POSITION_CHANGED".equals(action))) {
                        if (!("com.taldenix.ikonsongs2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))) {
                            if (!("com.taldenix.ikonsongs2018.broadcast.TRACK_CHANGED".equals(action))) {
                                // Error text from the service replaces the track title.
                                if ("com.taldenix.ikonsongs2018.broadcast.ERROR".equals(action)) {
                                    String message = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.ERROR_MESSAGE");
                                    if (message != null) {
                                        setTrackTitle(message);
                                    }
                                }
                            }
                        } else {
                            // Empty now-playing text shows no_track. Non-empty text is blanked
                            // while the service is stopped and the title is not already no_track.
                            String message = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.NOW_PLAYING_TEXT");
                            if ((message != null) && (message.length() != 0)) {
                                if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(com.taldenix.ikonsongs2018.R.string.no_track))))

                                    message = "";
                            }
                            else {
                                message = getString(com.taldenix.ikonsongs2018.R.string.no_track);
                            }
                            setTrackTitle(message);
                        }
                    } else {
                        if (seekBar != null) {
                            // Missing positions read as 0.
                            int position = intent.getIntExtra("com.taldenix.ikonsongs2018.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeUtils.formatTime(position));
                        }
                    }
                } else {
                    String stateString = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.STATE");
                    // STATE must hold a PlayerState name; valueOf throws for a missing or unknown
                    // value.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    switch (state) {

                        // Preparing shows the pause button, stops blinking and resets the time to
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets progress and blanks the title unless it already shows
                        // no_track.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && (!statusText.equals(getString(com.taldenix.ikonsongs2018.R.string.no_track))) )
                                setTrackTitle("");
                            break;

                        // Playing reloads the seek bar, which also restarts the position polling.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so per-row status stays current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlist results from Audio255869_PlaylistManager, which hands the playlist over
     * through its static getCurrentPlaylist rather than through the intent. samePlaylist is worked out
     * before the field is replaced. It is false when no service is bound and true when the service
     * has no list yet.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taldenix.ikonsongs2018.Audio255869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        (!audioService.getPlaylist().matches(playlist))) )
                    samePlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list arrives through the manager's static slot, not the intent; a null slot
                // leaves everything unchanged.
                Playlist loadedPlaylist = Audio255869_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    refreshAdapter();
                    updateIndicators();
                    // The loaded list is saved back through the manager.
                    savePlaylist();
                    // samePlaylist was computed against the old list, and when true the new object
                    // is given to the service as well.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && (isPlaylistActive()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
                    {
                        startBlinking();
                    }
                }
            } else if ("com.taldenix.ikonsongs2018.Audio255869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.taldenix.ikonsongs2018.Audio255869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        (!audioService.getPlaylist().matches(playlist))) )
                    samePlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio255869_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    refreshAdapter();
                    updateIndicators();
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner closes after an expansion even if no list was delivered.
                hideRefreshProgress();
            } else if (!"com.taldenix.ikonsongs2018.Audio255869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.taldenix.ikonsongs2018.Audio255869.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here; an ERROR_EXPANDING status closes the spinner,
                // and valueOf throws for unknown status names.
                String statusString = intent.getStringExtra("com.taldenix.ikonsongs2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with storage and the player in the background: it clears downloaded
     * flags whose files are gone, starts queued downloads when online, and sets the playing row's
     * status. It returns a Boolean telling onPostExecute whether to redraw the list.
     */
    final class CacheStatusTask
            extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads everything through it.
         */
        Audio255869 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dataChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // A read-only mount still counts as mounted, since only the existence of a cached
                // file is checked.
                String state = Environment.getExternalStorageState();
                boolean isMountedRW = Environment.MEDIA_MOUNTED.equals(state);
                boolean isMountedRO = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isStorageMounted = isMountedRW || isMountedRO;
                // Being online matters only for starting queued downloads.
                boolean isOnline = ConnectionChecker.isOnline();
                if (activity.audioService != null)
                {
                    boolean isLocallyPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem activeItem;
                    // When another list is playing, a placeholder item stands in so that no row
                    // counts as the active one.
                    if (isLocallyPlaying) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled each row, so onStop's cancel ends it early.
                    for (int itemIndex = 0; (itemIndex < itemCount) && (!isCancelled()); itemIndex++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            String playlistURI = playlistItem.url;
                            boolean activeURIMatches;
                            // Urls are compared after normalizeUrl, ignoring case, the same rule
                            // AudioCacheServiceReceiver uses.
                            if ( (activeItem != null) && (playlistItem.url != null) &&
                                    (activeItem.url != null) )
                            {
                                activeURIMatches = AudioItem.normalizeUrl(playlistItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(activeItem.url));
                            } else {
                                activeURIMatches = false;
                            }
                            if (activity.audioCacheService.hasItem(playlistURI))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistURI);
                                // Mark as not downloaded when the cached file is no longer available
                                if (cacheItem.downloaded && !(isStorageMounted && activity.isCachedFileAvailable(playlistURI)))
                                {
                                    activity.audioCacheService.setDownloaded(playlistURI, false);
                                    dataChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued item starts downloading without autoplay, and only for
                                // downloadable, non-live items.
                                if ((isOnline) && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if ((playlistItem.isDownloadable()) && (!playlistItem.source.isLiveStream())) {
                                        activity.audioCacheService.download(playlistItem.url, false, false);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                                        && ((!isLocallyPlaying) || (!activeURIMatches)))
                                {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the active track is set to STOPPED.
                                    activity.audioCacheService.setStatus(playlistURI, CacheItem.CacheStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The active row gets STREAMING, PLAYING or PAUSED from the service;
                            // other states leave it unchanged.
                            if ((isLocallyPlaying) && (activeURIMatches))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(playlistURI, CacheItem.CacheStatus.STREAMING);
                                        dataChanged = true;
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(playlistURI, CacheItem.CacheStatus.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(playlistURI, CacheItem.CacheStatus.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound only the missing-file check runs.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; (itemIndex < itemCount) && (!isCancelled()); itemIndex++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            String playlistURI = playlistItem.url;
                            if (activity.audioCacheService.hasItem(playlistURI)
                                    && activity.audioCacheService.getItem(playlistURI).downloaded
                                    && !(isStorageMounted && activity.isCachedFileAvailable(playlistURI)))
                            {
                                activity.audioCacheService.setDownloaded(playlistURI, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dataChanged = (Boolean)result;
            // A cancelled task never touches the views.
            if (!isCancelled()) {
                if (dataChanged) {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Plays the row whose url is FROM_URI once a download asked with AUTOPLAY is in the cache;
     * urls are compared as CacheStatusTask compares them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The url is normalised once, then compared with each row ignoring case.
            String fromUri = AudioItem.normalizeUrl(intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FROM_URI"));
            if (intent.getBooleanExtra("com.taldenix.ikonsongs2018.extra.AUTOPLAY", false) && (playlist != null)) {
                // Only the first matching row is played.
                for (int itemIndex = 0; itemIndex < playlist.size(); itemIndex++) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if ((item != null) && AudioItem.normalizeUrl(item.url).equalsIgnoreCase(fromUri)) {
                        playTrack(itemIndex);
                        return;
                    }
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean servicePlaying)
    {
        // The pause button shows only when the service plays and it plays our playlist.
        boolean playing = servicePlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(com.taldenix.ikonsongs2018.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.taldenix.ikonsongs2018.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking()
    {
        if (blinkHelper != null)
        {
            // The guard stops a second post, which would otherwise run the toggle twice as often.
            if (!blinkHelper.running)
            {
                blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.interval);
                blinkHelper.running = true;
            }
        }
    }

    /**
     * Leaves the time text visible; nothing is done while the view has not been found.
     */
    private void stopBlinking()
    {
        if ((blinkHelper != null) && (currentTimeView != null))
        {
            blinkHelper.handler.removeCallbacks(blinkHelper.runnable);
            blinkHelper.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = findViewById(com.taldenix.ikonsongs2018.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators are read from the stored preferences.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Expanding the refresh item shows its action view as the spinner.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateSeekBar()
    {
        // Looked up again on every call, because onStop nulls the field.
        seekBar = findViewById(com.taldenix.ikonsongs2018.R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service plays our playlist; otherwise it stays
            // disabled and no listener is set.
            if ((audioService != null) && (isPlaylistActive()))
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's max is the track duration, so progress and position share one
                    // unit.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (titleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeUtils.formatTime(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeUtils.formatTime(duration));
                    } else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second polling loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Programmatic setProgress calls pass fromUser false, so polling updates
                        // never send a seek back to the service.
                        if ((fromUser) && (audioService != null))
                        {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The buttons are synced with the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(com.taldenix.ikonsongs2018.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(com.taldenix.ikonsongs2018.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Also records the text in statusText for the saved state.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = findViewById(com.taldenix.ikonsongs2018.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * SHUFFLE keeps the drawable and takes the accent colour; every other mode resets the drawable
     * and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = findViewById(com.taldenix.ikonsongs2018.R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.taldenix.ikonsongs2018.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.taldenix.ikonsongs2018.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our list and the service's, redraws the indicator, stores it under
     * PLAYLIST_MODE and shows the message. Switching to SHUFFLE reshuffles our list first so its
     * new order can be copied.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.reshuffle();
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse our shuffle order for the service's playlist when it fits
                boolean useShuffledItems = false;
                // Our shuffled order is copied only if the service list is empty or has the same
                // size; for example 12 shuffled entries against 12 service items are copied, while
                // 12 against 10 make the service reshuffle on its own.
                if ((playlist != null) && (playlist.shuffledItems != null)
                        && ((serviceList.items == null) || (serviceList.items.size() == 0)
                        || (playlist.shuffledItems.size() == serviceList.items.size()))) {
                    // A new ArrayList is created, so later changes to either order do not affect
                    // the other.
                    serviceList.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                    useShuffledItems = true;
                }
                if (!useShuffledItems)
                    serviceList.reshuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.taldenix.ikonsongs2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(com.taldenix.ikonsongs2018.R.id.indicator_repeat);
        if (repeatIndicator != null)
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.taldenix.ikonsongs2018.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with the repeat-one icon; both active modes use the
                // accent colour.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.taldenix.ikonsongs2018.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.taldenix.ikonsongs2018.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.taldenix.ikonsongs2018.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores it under
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.taldenix.ikonsongs2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            Intent intent;
            // Play hands our playlist to the service and starts at its current index, or 0 without
            // a playlist.
            if (id == com.taldenix.ikonsongs2018.R.id.play) {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.taldenix.ikonsongs2018.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is the same value onStart sends when binding.
                    intent.putExtra("com.taldenix.ikonsongs2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.taldenix.ikonsongs2018.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.taldenix.ikonsongs2018.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.taldenix.ikonsongs2018.R.id.prev) {
                // Previous and next drive the service when it plays our list; otherwise only our
                // cursor moves and the rows are redrawn.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.taldenix.ikonsongs2018.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.taldenix.ikonsongs2018.R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.taldenix.ikonsongs2018.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.taldenix.ikonsongs2018.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored
                // preference.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(com.taldenix.ikonsongs2018.R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(com.taldenix.ikonsongs2018.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.taldenix.ikonsongs2018.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {

                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(com.taldenix.ikonsongs2018.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(com.taldenix.ikonsongs2018.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(com.taldenix.ikonsongs2018.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Cancels any info fetch and drops the service reference; the unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (currentInfoTask != null)
        {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For saved playlists the manager's last status decides: EXPANDED expands again, and SAVED
        // reloads with the one-day limit.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio255869_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a changed preference applies without recreating the activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBound only turns true once onServiceConnected runs, so serviceStarted is what
        // stops onStart from asking for a second bind while the first is still pending.
        // Context.BIND_AUTO_CREATE makes the bind create the service if it is not running. onStop
        // clears both flags, and the next onStart binds again.
        if ((!serviceBound) && (!serviceStarted))
        {
            serviceStarted = true;
            Intent intent = new Intent("com.taldenix.ikonsongs2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.taldenix.ikonsongs2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; cacheBound turns true when the connection
        // arrives.
        if (!cacheBound) {
            bindService(new Intent("com.taldenix.ikonsongs2018.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All five player actions go to one receiver, in the default category.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.taldenix.ikonsongs2018.broadcast.STATE_CHANGED");
            filter.addAction("com.taldenix.ikonsongs2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taldenix.ikonsongs2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.taldenix.ikonsongs2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.taldenix.ikonsongs2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.taldenix.ikonsongs2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taldenix.ikonsongs2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.taldenix.ikonsongs2018.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.taldenix.ikonsongs2018.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.taldenix.ikonsongs2018.Audio255869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taldenix.ikonsongs2018.Audio255869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taldenix.ikonsongs2018.Audio255869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taldenix.ikonsongs2018.Audio255869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taldenix.ikonsongs2018.Audio255869.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }

        // Syncs the seek bar; before the service connects this only disables it.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is still loading it.
        if ((playlistExpandable) && (!Audio255869_PlaylistManager.isLoading(this))) {
            savePlaylist();
        }
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // serviceStarted covers a bind that is still pending, so it is undone as well.
        if ((serviceBound) || (serviceStarted))
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // onStart always leaves the cache bound, connected or still connecting.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are nulled so the next start finds them again.
        titleView = null;
        seekBar = null;
        // Closes any refresh spinner.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only when set; onCreate reads an absent key as null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(com.taldenix.ikonsongs2018.R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingItemIndex", pendingItemIndex);
    }

    /**
     * Records that an instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
