/*
 * Drives playback through the screen's rows, buttons, seek bar and menu, and through intents
 * started on AudioService and SoundboardService. Each test then checks the service state and the
 * controls bar. Every action is followed by Host.run, so started intents reach the services and
 * their broadcasts update the screen before anything is asserted. Host gives every bundled tone
 * 2000 ms, so the rows are Low, Middle and High Tone and "0:02" is their length. ShadowMediaPlayer
 * exceptions and scheduled errors stand in for tracks that fail.
 */
package com.taldenix.ikonsongs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String AUDIO = "com.taldenix.ikonsongs2018.audio.action.";
    private final Host host = new Host();

    @Test
    public void tappingARowPlaysTheTrack() {
        Audio255869 screen = host.launch();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Middle Tone", host.text(R.id.track_title));
        // Host reports 2000 ms for every medium, shown as "0:02".
        assertEquals("0:02", host.text(R.id.time_total));
        assertTrue(host.shown(R.id.pause));
        assertFalse(host.shown(R.id.play));
        // Rows bound before playback started keep their old state until they are laid out again,
        // so the layout pass must come before the state indicator is read.
        list.getLayoutManager().requestLayout();
        host.run();
        View state = list.getChildAt(1).findViewById(R.id.item_state);
        assertTrue(state.getVisibility() == View.VISIBLE && state.isActivated());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.item_state).getVisibility());
    }

    @Test
    public void transportControlsDriveTheService() {
        host.launch();
        // With no row chosen, play starts the first row, Low Tone.
        click(R.id.play);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Low Tone", host.text(R.id.track_title));
        assertTrue(host.shown(R.id.pause));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(host.shown(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(host.shown(R.id.pause));
        click(R.id.next);
        assertEquals("Middle Tone", host.text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Tone", host.text(R.id.track_title));
        assertTrue(service.isPlaying());
        SeekBar bar = host.screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a user drag would; 1500 ms lies inside the
        // 2000 ms track.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();
        assertEquals(1500, service.getPosition());
        shadowOf(host.screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        AudioService service = play(2);
        // Row 2 is the last track, and 2100 ms runs past its 2000 ms end; with repeat off,
        // playback stops there.
        host.advance(Host.TRACK_MILLIS + 100);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        click(R.id.indicator_repeat);
        tap(2);
        // After one click on repeat, the completed track restarts and High Tone plays again.
        host.advance(Host.TRACK_MILLIS + 100);
        assertTrue(service.isPlaying());
        assertEquals("High Tone", host.text(R.id.track_title));
        click(R.id.indicator_repeat);
        // The restarted track is already 100 ms in, so 2000 ms more reaches 2100, past its end.
        // After the second click, completion wraps to the first row, Low Tone.
        host.advance(Host.TRACK_MILLIS);
        assertTrue(service.isPlaying());
        assertEquals("Low Tone", host.text(R.id.track_title));
    }

    /** PAUSE_IF_PLAYING, PLAY_IF_PAUSED, the notification, then URL: another list, so prev/next move only the screen's cursor. */
    @Test
    public void serviceIntentsAndAnotherActiveList() {
        AudioService service = play(1);
        ShadowService shadow = shadowOf(service);
        Notification shown = shadow.getLastForegroundNotification();
        // The foreground notification's text starts with the title of row 1.
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Middle Tone"));
        send(AUDIO + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        send(AUDIO + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        String url = "http://127.0.0.1/stream";
        // A URL intent makes the service stream that url, and the url itself becomes the track
        // title.
        send(new Intent(AUDIO + "URL", null, host.app, AudioService.class).putExtra("com.taldenix.ikonsongs2018.extra.URL", url));
        assertTrue(service.isStreaming());
        assertEquals(url, service.getTrackTitle());
        RecyclerView list = host.screen.findViewById(R.id.recycler);
        // The adapter's playlist is the screen's own list, apart from what the service now plays.
        Playlist mine = ((PlaylistAdapter) list.getAdapter()).playlist;
        // From row 1, next moves the cursor to 2 and two prevs move it to 0, while the service
        // keeps streaming the url.
        click(R.id.next);
        assertEquals(2, mine.getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, mine.getCurrentIndex());
        assertEquals(url, service.getTrackTitle());
        assertTrue(service.isPlaying());
        send(AUDIO + "STOP");
        assertTrue(shadow.isForegroundStopped());
        // STOP leaves the foreground state and asks for the notification to be removed.
        assertTrue(shadow.getNotificationShouldRemoved());
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsFromZero() {
        host.launch();
        SoundboardService board = host.service(SoundboardService.class);
        // The board is given the playlist that the audio service loaded at launch.
        board.setPlaylist(host.service(AudioService.class).getPlaylist());
        String play = "com.taldenix.ikonsongs2018.soundboard.action.PLAY";
        send(new Intent(play, null, host.app, SoundboardService.class));
        // After 800 ms the board is at least 800 ms in; a second PLAY must bring it back under 100
        // ms.
        host.advance(800);
        assertTrue(board.isPlaying());
        assertTrue(board.getPosition() >= 800);
        send(new Intent(play, null, host.app, SoundboardService.class));
        assertTrue(board.isPlaying());
        assertTrue(board.getPosition() < 100);
    }

    @Test
    public void failingTracksShowTheErrorAsTitle() throws IOException {
        DataSource broken = asset("track2.wav");
        DataSource failing = asset("track3.wav");
        // Track2 (Middle Tone) throws when its source is set, so playing row 1 stops at once with
        // the error text as title.
        ShadowMediaPlayer.addException(broken, new IOException());
        ShadowMediaPlayer.MediaInfo bad = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
        // Track3 (High Tone) reports an error 500 ms in, so advancing 600 ms passes it.
        bad.scheduleErrorAtOffset(500, 1, 0);
        // This replaces Host's provider for this test only; every other source still gets a plain
        // 2000 ms track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(failing) ? bad : new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0));
        AudioService service = play(1);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("Could not play Middle Tone", host.text(R.id.track_title));
        tap(2);
        host.advance(600);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("Could not play High Tone", host.text(R.id.track_title));
    }

    private AudioService play(int row) {
        host.launch();
        tap(row);
        // Host creates AudioService and registers its binder at launch, so this returns the
        // instance the screen drives.
        return host.service(AudioService.class);
    }

    private void tap(int row) {
        RecyclerView list = host.screen.findViewById(R.id.recycler);
        list.getChildAt(row).performClick();
        host.run();
    }

    private void click(int id) {
        host.screen.findViewById(id).performClick();
        host.run();
    }

    private void send(String action) {
        send(new Intent(action, null, host.app, AudioService.class));
    }

    private void send(Intent intent) {
        // The start is only queued by the shadow; Host.run hands it to the service and idles until
        // the screen has updated.
        host.app.startService(intent);
        host.run();
    }

    private DataSource asset(String name) throws IOException {
        String folder = "Audio255869/playlist_736605_681005_255869/";
        // The DataSource is built the same way as Host's transform, so exceptions and media info
        // keyed on it match what the player is given.
        return DataSource.toDataSource("asset@" + host.app.getAssets().openFd(folder + name).getStartOffset());
    }
}
