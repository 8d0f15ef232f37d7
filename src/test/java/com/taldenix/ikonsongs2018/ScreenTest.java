/*
 * Drives the launched playlist screen under Robolectric through a Host helper and checks what a
 * user sees and what is stored. One test reads the first screen: title, track rows and controls.
 * Another clicks the shuffle and repeat indicators and menu items, then checks the saved
 * preferences, the toasts, the indicator tint and the AudioService playlist. The last checks that
 * sharing names a track, both from the menu after a row is played and from a row's long-press
 * menu.
 */
package com.taldenix.ikonsongs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    @Test
    public void launcherOpensTheScreenWithTheTrackListAndControls() {
        Audio255869 screen = host.launch();
        assertEquals("Playlist", screen.getTitle().toString());
        // Each row reads "title | description" and ends with a newline, in the order the three
        // tones are listed.
        assertEquals("Low Tone | A two second tone at 220 Hz\n"
                + "Middle Tone | A two second tone at 440 Hz\n"
                + "High Tone | A two second tone at 880 Hz\n", host.rows());
        // With no track chosen yet, the title shows "No track" and the total time is 0:00.
        assertEquals("No track", host.text(R.id.track_title));
        assertEquals("0:00", host.text(R.id.time_total));
        assertTrue(host.shown(R.id.seekbar) && host.shown(R.id.prev) && host.shown(R.id.play) && host.shown(R.id.next)
                && host.shown(R.id.indicator_shuffle) && host.shown(R.id.indicator_repeat));
    }

    @Test
    public void shuffleAndRepeatChangeSaveAndShowTheModes() {
        Audio255869 screen = host.launch();
        SharedPreferences prefs = host.app.getSharedPreferences("com.taldenix.ikonsongs2018.AudioActivity", 0);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Kept so the test can check that the tint changes when shuffle turns on and comes back
        // when it turns off.
        ColorFilter shuffleOff = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // The playlist's list is copied and then sorted, so the check ignores the random order and
        // leaves the playlist's own list untouched; sorted, it must be exactly 0, 1, 2.
        ArrayList<Integer> order = new ArrayList<>(playlist.shuffledItems);
        order.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), order);

        // Three clicks step through ONE_TRACK, ALL_TRACKS, then OFF, and the arrays match each
        // click to its toast and stored value by index.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
        }

        // After the loop repeat is OFF, so this menu item sets ALL_TRACKS directly rather than by
        // cycling. Turning shuffle off stores SEQUENTIAL and restores the saved tint.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(shuffleOff, shuffle.getColorFilter());
    }

    @Test
    public void shareSendsTheTrackBeingListenedTo() {
        Audio255869 screen = host.launch();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // Lets the click on Low Tone be handled before Share is chosen, so the shared text names
        // that track.
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Low Tone", shared.getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performLongClick();
        // A long press on the third row opens its item menu, where position 4 is Share. It shares
        // that row's track, High Tone, not the one that is playing.
        AlertDialog rowMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Share", rowMenu.getListView().getAdapter().getItem(4).toString());
        shadowOf(rowMenu).clickOnItem(4);
        assertEquals("Listening to High Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
