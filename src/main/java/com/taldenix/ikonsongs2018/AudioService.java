package com.taldenix.ikonsongs2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. It is driven by start intents (the action
 * getters below) and read by the bound screen, and reports every change as a broadcast. The
 * protected hooks let subclasses such as SoundboardService react to playback events.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String CHANNEL_ID = "com.taldenix.ikonsongs2018.playback";

    PlayerState state = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusHelper focusHelper;
    PlayerWrapper player;
    // The index autoplay starts from, and the default when a play request names no track
    int startIndex;

    private Playlist playlist;
    private boolean autoPlay;
    // The item loaded in the player. It may differ from the playlist's current item, because the
    // screen moves that index on its own.
    private AudioItem currentItem;

    public String getPlayAction() {
        return "com.taldenix.ikonsongs2018.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.taldenix.ikonsongs2018.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.taldenix.ikonsongs2018.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.taldenix.ikonsongs2018.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.taldenix.ikonsongs2018.audio.action.REWIND";
    }

    protected void onPlaybackPrepared() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onSourceChanged(String source) {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackUpdate(String url, long position) {
    }

    protected void onPlaybackError() {
    }

    int getServiceType() {
        return 0;
    }

    int getNotificationId() {
        return 1;
    }

    /**
     * Gains the audio focus before playback starts. The state becomes Focused only when the
     * request is granted, so a refused request is retried on the next call.
     */
    void tryToGetAudioFocus() {
        if (focusState != FocusState.Focused && focusHelper != null
                && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        focusHelper.abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only keeps the service running; unknown actions are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.taldenix.ikonsongs2018.audio.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.taldenix.ikonsongs2018.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.taldenix.ikonsongs2018.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the playlist; with autoplay on, playback starts at startIndex. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay) {
            playIndex(startIndex);
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlayerState getPlayerState() {
        return state;
    }

    boolean hasTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    String getTitle() {
        return currentItem != null ? titleOf(currentItem) : getString(R.string.no_track);
    }

    String getTrackTitle() {
        return currentItem != null ? titleOf(currentItem) : "";
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean isLoading() {
        return state == PlayerState.Preparing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isStreaming() {
        return state == PlayerState.Playing && currentItem != null && !currentItem.isAsset();
    }

    int getPosition() {
        if (player != null && player.canPerform(PlayerWrapper.Operation.GET_POSITION)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    int getDuration() {
        if (player != null && player.canPerform(PlayerWrapper.Operation.GET_DURATION)) {
            return player.getDuration();
        }
        return -1;
    }

    void seekTo(int position) {
        if (player != null && player.canPerform(PlayerWrapper.Operation.SEEK_TO)) {
            player.seekTo(position);
            Intent intent = new Intent("com.taldenix.ikonsongs2018.broadcast.POSITION_CHANGED");
            intent.putExtra("com.taldenix.ikonsongs2018.extra.SEEK_POSITION", position);
            broadcast(intent);
            onPlaybackUpdate(currentItem != null ? currentItem.url : null, position);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Also sets the playlist's playerState, because the screen shares that instance and its rows
     * show the live state.
     */
    void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent("com.taldenix.ikonsongs2018.broadcast.STATE_CHANGED");
        intent.putExtra("com.taldenix.ikonsongs2018.extra.STATE", state.name());
        intent.putExtra("com.taldenix.ikonsongs2018.extra.PLAYER_TYPE", getServiceType());
        broadcast(intent);
    }

    /** Shows the text in this service's notification and makes the service a foreground one. */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentText(text)
                .build();
        startForeground(getNotificationId(), notification);
    }

    /**
     * Plays the TRACK_INDEX extra (by default the playlist's current index, or startIndex when it
     * has none). A paused track is resumed and a playing one is left alone; any other track is
     * prepared from the start.
     */
    void startPlayback(Intent intent) {
        if (playlist == null) {
            return;
        }
        int index = playlist.getCurrentIndex();
        if (intent != null) {
            index = intent.getIntExtra("com.taldenix.ikonsongs2018.extra.TRACK_INDEX", index);
        }
        if (index == -1) {
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && player != null && AudioItem.sameTrack(item, currentItem)) {
            if (state == PlayerState.Paused) {
                resume();
                return;
            }
            if (state == PlayerState.Playing) {
                return;
            }
        }
        playIndex(index);
    }

    /** Gains the audio focus and starts the player. */
    void startPlayer() {
        tryToGetAudioFocus();
        if (player != null && player.canPerform(PlayerWrapper.Operation.START)) {
            player.start();
        }
    }

    /** Pauses a playing track; keepNotification leaves the notification shown. */
    void pause(boolean keepNotification) {
        if (state == PlayerState.Playing && player != null && player.canPerform(PlayerWrapper.Operation.PAUSE)) {
            player.pause();
            setState(PlayerState.Paused);
            stopForeground(!keepNotification);
        }
    }

    void pauseIfPlaying() {
        if (state == PlayerState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlayerState.Paused) {
            resume();
        }
    }

    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        if (playlist != null && playlist.movePrevious()) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        if (focusHelper != null) {
            focusHelper.abandonFocus();
        }
        focusState = FocusState.NoFocusNoDuck;
        broadcastNowPlaying("");
    }

    /** Plays the URL extra (or the intent's data) as a one-track stream playlist. */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.URL");
        if (url == null) {
            url = intent.getDataString();
        }
        if (url == null) {
            return;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("", url);
        expander.setTracks(new String[] {url}, new String[] {url}, new String[] {""}, new String[] {"stream"});
        playlist = expander.build();
        playIndex(0);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlayerState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
        onPlaybackPrepared();
    }

    /** Moves on in the playlist; at the end of a list that does not repeat, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playIndex(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError();
        String message = getString(R.string.audio_error_message, getTrackTitle());
        stop();
        broadcastError(message);
        return true;
    }

    private void resume() {
        setState(PlayerState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
        onPlaybackResumed();
    }

    /**
     * Prepares the track at index in a new player. Asset tracks are read from the playlist's
     * asset folder, other tracks from their url.
     */
    private void playIndex(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentItem = item;
        releasePlayer();
        player = new PlayerWrapper(new MediaPlayer(), this, this, this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = (folder == null || folder.length() == 0) ? item.url : folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException e) {
            // Stopped first, so the screen still shows the error after its Stopped handling.
            stop();
            broadcastError(getString(R.string.audio_error_message, titleOf(item)));
            return;
        }
        setState(PlayerState.Preparing);
        onSourceChanged(item.url);
        broadcast(new Intent("com.taldenix.ikonsongs2018.broadcast.TRACK_CHANGED"));
        broadcastNowPlaying(titleOf(item));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static String titleOf(AudioItem item) {
        return (item.title != null && item.title.length() > 0) ? item.title : item.url;
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent("com.taldenix.ikonsongs2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.taldenix.ikonsongs2018.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.taldenix.ikonsongs2018.broadcast.ERROR");
        intent.putExtra("com.taldenix.ikonsongs2018.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
