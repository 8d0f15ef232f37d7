/*
 * Checks the track info dialog that the screen opens from its context menu. Host names an asset's
 * media "asset@" plus its offset, so metadata registered under that name on
 * ShadowMediaMetadataRetriever reaches the screen's lookup of a bundled track. Each test reads the
 * dialog back as six fields joined by "|", with "-" for a hidden field. The tests cover recreating
 * the activity while the dialog shows, and a live stream whose status page comes from a local HTTP
 * server.
 */
package com.taldenix.ikonsongs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    static final String TRACK = "Audio255869/playlist_736605_681005_255869/track1.wav";
    private final Host host = new Host();

    /**
     * The index goes in as the item id and the group as its group id, straight to the screen's
     * context-menu handler with no long press; the tests use group 6 with a row number.
     */
    static void choose(Audio255869 screen, int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Saves a playlist of a live stream "Radio" at the url and track1.wav, which the screen loads at launch. */
    static void savePlaylist(Host host, String url) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.playlistPath = "Audio255869/playlist_736605_681005_255869";
        // The url is track 0 and track1.wav is track 1; the title, description and type arrays
        // have one entry each, for the stream only.
        expander.setTracks(new String[] {url, "track1.wav"}, new String[] {"Radio"}, new String[] {"On air"}, new String[] {"live"});
        // Mode 0 is a private file under the name the screen loads at launch, so this must run
        // before Host.launch.
        new Playlist.PlaylistFile(expander.build()).write(new DataOutputStream(host.app.openFileOutput("Audio255869_playlist.json", 0)));
    }

    private String text(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Showing "-" for a hidden view keeps an empty but shown field apart from a hidden one in
        // the expected strings.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    private String dialog() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return text(R.id.title_text) + "|" + text(R.id.artist_text) + "|" + text(R.id.album_text) + "|"
                + text(R.id.year_text) + "|" + text(R.id.shoutcast_text) + "|" + text(R.id.description_text);
    }

    /** Recreates the screen; its showing dialog 2 comes back as the platform's managed dialogs do (Robolectric's ShadowActivity keeps none). */
    private void recreate() {
        // The old instance's dialog is dismissed first, and the new instance shows dialog 2
        // itself; Host.run then delivers service starts and idles the looper so the dialog is
        // filled before it is read.
        shadowOf(host.screen).getDialogById(2).dismiss();
        host.controller.recreate();
        host.controller.get().showDialog(2);
        host.run();
    }

    @Test
    public void trackInfoShowsTheAssetTagsAndSurvivesRecreation() throws Exception {
        // The start offset inside the APK gives the same "asset@" name that Host's descriptor
        // transform produces when the screen opens this asset.
        long offset = host.app.getAssets().openFd(TRACK).getStartOffset();
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        choose(host.launch(), 6, 0);
        host.run();
        // Year and shoutcast stay hidden for an asset; the description is the bundled playlist's
        // text for the first track.
        String expected = "Tag Title|Tag Artist|Tag Album|-|-|A two second tone at 220 Hz";
        assertEquals(expected, dialog());
        recreate();
        assertEquals(expected, dialog());
    }

    /** A spinner restored while the saved playlist is still loading looks the bundled track up all the same. */
    @Test
    public void trackInfoRestoredBeforeTheSavedPlaylistLoads() throws Exception {
        DataSource source = DataSource.toDataSource("asset@" + host.app.getAssets().openFd(TRACK).getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        savePlaylist(host, "http://127.0.0.1:1/stream");
        choose(host.launch(), 6, 1);
        // The activity is recreated right after launch with no Host.run in between, and dialog 3
        // is shown on the new instance.
        host.controller.recreate();
        host.controller.get().showDialog(3);
        host.run();
        assertEquals("Tag Title|-|-|-|-|-", dialog());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheShoutcastStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // As the expected string shows, 5 and 7 become "5 of 7", 9 the peak, 100 the max and
            // 128 the bitrate, while everything after the sixth comma, "Song, Title", stays one
            // title with its comma.
            byte[] body = "<html><body>5,1,9,100,7,128,Song, Title</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            savePlaylist(host, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            choose(host.launch(), 6, 0);
            host.run();
            // The expected status text is split with the system line separator, and a blank line
            // follows the stream's title "Radio".
            String n = System.lineSeparator();
            assertEquals("Radio" + n + n + "Song, Title|-|-|-|Stream is online" + n + "Listeners: 5 of 7" + n
                    + "Peak listeners: 9" + n + "Max listeners: 100" + n + "Bitrate: 128 kbps|On air", dialog());
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }
}
