/*
 * Covers the saved playlist file, the load, expand and save paths of the
 * Audio255869_PlaylistManager intent service with its status broadcasts, and Playlist's navigation
 * at the ends of the list. Playlists are built from the bundled tracks with PlaylistExpander and
 * written by PlaylistFile to the app's private files. Before launch, the file's timestamp is
 * rewritten to make the file old, stale or from the future. Results are read from the newest
 * matching broadcast that the shadow application recorded.
 */
package com.taldenix.ikonsongs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Audio255869_playlist.json";
    private static final String MANAGER = "com.taldenix.ikonsongs2018.Audio255869.PlaylistManager";
    private static final String EXTRA = "com.taldenix.ikonsongs2018.PlaylistManager.extra.";
    private final Host host = new Host();

    /**
     * Each title is also used as the description, so a row reads "Saved One | Saved One"; the
     * files are track1.wav and up, in order.
     */
    private Playlist playlist(String... titles) {
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "track" + (i + 1) + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.playlistPath = "Audio255869/playlist_736605_681005_255869";
        expander.setTracks(files, titles, titles, types);
        return expander.build();
    }

    private void save(Playlist playlist, long ageMillis) throws Exception {
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        File file = host.app.getFileStreamPath(FILE);
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The first "timestamp" number is replaced with now minus the age: 60000 makes the file
        // one minute old, and a negative age puts it in the future.
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+",
                "\"timestamp\":" + (System.currentTimeMillis() - ageMillis)).getBytes("UTF-8"));
    }

    private Playlist saved() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, FILE);
        return new Playlist(file, host.app);
    }

    private Intent broadcast(String action) {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Scanning from the end returns the latest broadcast with the action, or null when none
        // was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void savedPlaylistIsLoadedRefreshedAndSavedOnStop() throws Exception {
        save(playlist("Saved One", "Saved Two"), 60000);
        Audio255869 screen = host.launch();
        // A file one minute old is loaded as it stands, so its two rows appear instead of the
        // three bundled tracks.
        assertEquals("Saved One | Saved One\nSaved Two | Saved Two\n", host.rows());
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));

        // Refresh expands the bundled tracks again and saves them, so the file then holds 3
        // tracks.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(3, saved().size());
        assertTrue(host.rows().startsWith("Low Tone | A two second tone at 220 Hz\n"));
        assertEquals(PlaylistStatus.SAVED, Audio255869_PlaylistManager.readStatus(host.app));

        // The file is overwritten with one track; after stop it again holds 3, so stopping writes
        // the screen's current list back.
        save(playlist("Old"), 60000);
        host.controller.pause().stop();
        host.run();
        assertEquals(3, saved().size());
    }

    @Test
    public void staleFutureOrMissingFileFallsBackToExpanding() throws Exception {
        // Two days is 172,800,000 ms old, and -60000 is one minute ahead; the test expects each to
        // be rejected as STALE and the three bundled tracks to load instead.
        long[] ages = {2 * 86400000L, -60000};
        for (long age : ages) {
            save(playlist("Stale"), age);
            Audio255869 screen = host.launch();
            assertEquals(PlaylistStatus.SAVED, Audio255869_PlaylistManager.readStatus(host.app));
            assertTrue(host.rows().startsWith("Low Tone"));
            assertEquals("STALE", broadcast(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // The activity is destroyed and the broadcasts cleared, so the next round launches a
            // fresh screen and cannot match the previous round's broadcast.
            host.controller.pause().stop().destroy();
            host.run();
            shadowOf(host.app).clearBroadcastIntents();
        }
        host.launch();
        host.app.deleteFile(FILE);
        host.app.startService(new Intent(MANAGER + ".action.LOAD", null, host.app, Audio255869_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        host.run();
        assertEquals("NOT_FOUND", broadcast(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // After NOT_FOUND, the file exists again, so a missing file leads to a fresh expansion
        // that is saved.
        assertTrue(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void managerReportsErrorsAndCancellation() {
        String[] actions = {"LOAD", "EXPAND", "SAVE"};
        String[] statuses = {"ERROR_LOADING", "ERROR_EXPANDING", "ERROR_SAVING"};
        // With no current playlist and no extras, each action fails, and the status at the same
        // index is broadcast.
        Audio255869_PlaylistManager.setCurrentPlaylist(null);
        for (int i = 0; i < actions.length; i++) {
            host.app.startService(new Intent(MANAGER + ".action." + actions[i], null, host.app, Audio255869_PlaylistManager.class));
            host.run();
            assertEquals(statuses[i], broadcast(MANAGER + ".broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        }

        Audio255869_PlaylistManager manager = host.service(Audio255869_PlaylistManager.class);
        // CANCEL is delivered directly rather than through Host.run, which would destroy a
        // self-stopped service; a later LOAD on the same instance reports CANCELLED_LOADING.
        manager.onStartCommand(new Intent(MANAGER + ".action.CANCEL"), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        manager.onHandleIntent(new Intent(MANAGER + ".action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("CANCELLED_LOADING", broadcast(MANAGER + ".broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio255869_PlaylistManager.isRunning(host.app));
    }

    @Test
    public void advanceAndMovePreviousFollowRepeatAndShuffleAtTheEnds() {
        Playlist list = playlist("A", "B", "C");
        list.setCurrentIndex(2);
        // At index 2 of 3 with repeat off, completing the track cannot advance and the index stays
        // 2.
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, completion wraps from 2 to 0 and movePrevious wraps from 0 to 2; with
        // repeat off, movePrevious at 0 returns false.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.movePrevious());
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        assertFalse(list.movePrevious());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.reshuffle();
        List<Integer> visited = new ArrayList<>();
        // Starting at the first shuffled index, manual advances follow shuffledItems in order
        // until advance returns false at its end.
        list.setCurrentIndex(list.shuffledItems.get(0));
        do {
            visited.add(list.getCurrentIndex());
        } while (list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(list.shuffledItems, visited);
        assertNull(list.urlAt(3));
        // The sorted distinct visited indexes are 0, 1 and 2, so every track is reached; urlAt(3)
        // is past the last index and gives null.
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new java.util.TreeSet<>(visited)));
    }
}
