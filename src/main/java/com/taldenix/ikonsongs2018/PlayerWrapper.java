/*
 * Tracks a MediaPlayer's state alongside the player. Each call method sets the state after the
 * player call returns. The player's callbacks go through this wrapper, which sets PREPARED,
 * COMPLETED or ERROR before the caller's listeners run. canPerform reads only this tracked state,
 * so its answer is right only while every call goes through the wrapper.
 */
package com.taldenix.ikonsongs2018;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Wraps a MediaPlayer and follows its state diagram, so callers can ask canPerform before an
 * operation instead of running into an IllegalStateException. The wrapper listens to the player
 * itself to see preparation, completion and errors, and passes these events on.
 */
public class PlayerWrapper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum Operation { START, PAUSE, SEEK_TO, GET_POSITION, GET_DURATION }

    /**
     * PREPARING, ERROR and RELEASED permit no operation in canPerform.
     */
    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, RELEASED }

    private final MediaPlayer player;
    private final MediaPlayer.OnPreparedListener preparedListener;
    private final MediaPlayer.OnCompletionListener completionListener;
    private final MediaPlayer.OnErrorListener errorListener;
    private State state = State.IDLE;

    PlayerWrapper(MediaPlayer player, MediaPlayer.OnPreparedListener preparedListener,
                  MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
        this.player = player;
        this.preparedListener = preparedListener;
        this.completionListener = completionListener;
        this.errorListener = errorListener;
        // Registering the wrapper replaces any listeners already on the player; setting listeners
        // on the player directly later would stop the state from being tracked.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /** Whether the operation is legal in the player's current state. */
    boolean canPerform(Operation operation) {
        switch (operation) {
            case START:
            case SEEK_TO:
                // COMPLETED allows START and SEEK_TO, so a finished track can be replayed or
                // sought.
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.COMPLETED;
            case PAUSE:
                return state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            case GET_POSITION:
                // Position may be read even in IDLE and INITIALIZED, but not while PREPARING.
                return state == State.IDLE || state == State.INITIALIZED || state == State.PREPARED
                        || state == State.STARTED || state == State.PAUSED || state == State.STOPPED
                        || state == State.COMPLETED;
            case GET_DURATION:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.STOPPED || state == State.COMPLETED;
            default:
                return false;
        }
    }

    void setDataSource(String path) throws IOException {
        player.setDataSource(path);
        // If the player call throws, the state is left unchanged.
        state = State.INITIALIZED;
    }

    void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        player.setDataSource(fd, offset, length);
        state = State.INITIALIZED;
    }

    void prepareAsync() {
        player.prepareAsync();
        state = State.PREPARING;
    }

    void start() {
        player.start();
        state = State.STARTED;
    }

    void pause() {
        player.pause();
        state = State.PAUSED;
    }

    void seekTo(int msec) {
        // Seeking keeps the current state.
        player.seekTo(msec);
    }

    int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    int getDuration() {
        return player.getDuration();
    }

    void release() {
        player.release();
        state = State.RELEASED;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before forwarding, so the listener may call canPerform(START) and get
        // true.
        state = State.PREPARED;
        preparedListener.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = State.COMPLETED;
        completionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = State.ERROR;
        // The listener's answer goes back to MediaPlayer; false lets the player go on to call
        // onCompletion, which moves the state to COMPLETED.
        return errorListener.onError(mp, what, extra);
    }
}
