/*
 * An AudioService subclass for the soundboard that supplies its own action strings, service type 1
 * and notification id 2, and leaves the playback callbacks empty. Each start intent is routed by
 * its action to a base-class playback method. A play request while already playing first seeks to
 * the start, so tapping a sound again restarts it. Binding hands out a CacheBinder over this
 * service. When the player is prepared, the state is set to Playing, the notification is updated
 * with the track title, and then the player is started.
 */
package com.taldenix.ikonsongs2018;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public final String getPlayAction() { return "com.taldenix.ikonsongs2018.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() {
        return "com.taldenix.ikonsongs2018.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.taldenix.ikonsongs2018.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.taldenix.ikonsongs2018.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.taldenix.ikonsongs2018.soundboard.action.REWIND";
    }
    /**
     * The callbacks below are empty, so these playback events trigger nothing extra in this
     * service.
     */
    @Override
    protected final void onPlaybackPrepared() {

    }

    @Override
    protected final void onPlaybackResumed() {

    }

    @Override
    protected final void onSourceChanged(String source) {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onPlaybackUpdate(String url, long position) {

    }

    @Override
    protected final void onPlaybackError() {

    }
    
    @Override
    final
    int getServiceType() {
    	return 1;
    }
    
    @Override
    final
    int getNotificationId() {
    	return 2;
    }
    
    @Override
    final
    void tryToGetAudioFocus() {
    	// Focus is requested only when not already focused and a helper exists; if the request is
    	// refused, focusState is left unchanged, so a later call tries again.
    	if (focusState != AudioService.FocusState.Focused && focusHelper != null
    	 && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
    		focusState = AudioService.FocusState.Focused;
    	}
    }
    
    @Override
    final
    void startPlayback(Intent intent) {
    	// The seek is attempted only when the wrapper reports SEEK_TO as allowed; otherwise the
    	// base startPlayback runs on its own.
    	if (state == AudioService.PlayerState.Playing
    	 && player != null
    	 && player.canPerform(PlayerWrapper.Operation.SEEK_TO)) {
    		// Already playing: restart from the beginning
    		player.seekTo(0);
    	}
    	super.startPlayback(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder<SoundboardService>(this);
    }
    
    @Override
    public void onPrepared(MediaPlayer mp) {
    	setState(AudioService.PlayerState.Playing);
    	// Builds text such as "Title (" + the playing string + ")" before the player starts.
    	updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    	startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A null intent, or an action matching none of the branches, does nothing.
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
            } else if ("com.taldenix.ikonsongs2018.soundboard.action.URL".equals(action)) {
            	playUrl(intent);
            } else if ("com.taldenix.ikonsongs2018.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.taldenix.ikonsongs2018.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
    	}
    	// START_NOT_STICKY: if the process is killed, the system does not recreate the service
    	// until a new start intent arrives.
    	return START_NOT_STICKY;
    }
}
