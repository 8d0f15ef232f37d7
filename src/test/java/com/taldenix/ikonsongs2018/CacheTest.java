/*
 * Robolectric tests of AudioCacheService and the screen's cache menu, run against a local
 * HttpServer. The server answers each path with the path's own bytes as the body. It labels
 * ".html" paths text/html and all others audio/mpeg, returns status 500 for "/fail" paths, and
 * declares one byte too many for "/cut" paths. Tests start the service with intents through send,
 * read its broadcasts through sent, and inspect its state directly through cache().
 */
package com.taldenix.ikonsongs2018;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Package prefix that actions, extras and broadcast names are built on, for example P +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.taldenix.ikonsongs2018.";
    private final Host host = new Host();
    /**
     * Counts requests to the root context, so a test can prove that a cached track was not fetched
     * again; the "/slow" context added later does not count.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 means the default. The real port
        // is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the body length, plus one for "/cut" paths. For example,
            // "/cut.mp3" sends 8 bytes but declares 9, so the client sees the stream end early.
            exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, body.length + (path.startsWith("/cut") ? 1 : 0));
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * For example, send("DOWNLOAD", "FROM_URI", uri) starts the service with action P +
     * "AudioCache.action.DOWNLOAD" and extra P + "extra.FROM_URI", then calls host.run.
     */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        host.app.startService(intent.putExtra(P + "extra." + extra, value));
        host.run();
    }

    /** The cache service's broadcasts since the last call, an ERROR with its FILE extra. */
    private List<String> sent() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            String action = intent.getAction();
            // Status-change broadcasts are dropped and each action is cut to its last segment; an
            // ERROR broadcast with FILE "x" becomes "ERROR x".
            if (action.startsWith(P + "AudioCache.broadcast.") && !action.endsWith("STATUS_CHANGE")) {
                String file = intent.getStringExtra(P + "extra.FILE");
                action = action.substring(action.lastIndexOf('.') + 1);
                actions.add(file == null ? action : action + " " + file);
            }
        }
        // Clearing here is what limits the next call to newer broadcasts.
        shadowOf(host.app).clearBroadcastIntents();
        return actions;
    }

    @Test
    public void downloadServesFromTheCacheUntilDeleted() throws IOException {
        String uri = base + "/song.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        // The target file lies directly in the cache directory, and its content is the served
        // path.
        File file = new File(cache().getTargetPath(uri));
        assertEquals(cache().getCacheDirectory(), file.getParent());
        assertArrayEquals("/song.mp3".getBytes(UTF_8), Files.readAllBytes(file.toPath()));
        assertTrue(cache().getItem(uri).downloaded);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getStatus(uri));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), sent());

        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), sent());
        // Still one request: the second DOWNLOAD was answered from the cache without going to the
        // server.
        assertEquals(1, requests.get());

        send("DELETE", "FROM_URI", uri);
        assertFalse(file.exists());
        assertFalse(cache().getItem(uri).downloaded);
        // After the delete, the item is still known to the service, with downloaded false and
        // status back to READY.
        assertEquals(CacheItem.CacheStatus.READY, cache().getStatus(uri));
        assertEquals(Arrays.asList("DELETED"), sent());
    }

    /** The screen's connection saves the loaded cache file, then loads its own, which a SAVE_CACHE wrote. */
    @Test
    public void cacheFilesRoundTripAndTheScreenLoadsItsOwnAfterSaving() {
        AudioCacheService service = cache();
        service.setTargetPath("a", "/x/a.mp3");
        service.setStatus("a", CacheItem.CacheStatus.READY);
        send("SAVE_CACHE", "FILENAME", "Audio255869_cache.dat");
        // The item is changed after the save and a different loaded file is set, so a later READY
        // proves it was read back from the saved file.
        service.setStatus("a", CacheItem.CacheStatus.PAUSED);
        service.loadedFile = "other.dat";
        sent();

        host.launch();
        assertEquals(Arrays.asList("SAVED", "LOADED"), sent());
        assertEquals("Audio255869_cache.dat", service.loadedFile);
        // READY and the path come from the file that SAVE_CACHE wrote, not from the PAUSED state
        // held in memory before launch.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus("a"));
        assertEquals("/x/a.mp3", service.getTargetPath("a"));

        // During launch, other.dat was saved with "a" PAUSED, so loading it brings PAUSED back.
        send("LOAD_CACHE", "FILENAME", "other.dat");
        assertEquals("other.dat", service.loadedFile);
        assertEquals(CacheItem.CacheStatus.PAUSED, service.getStatus("a"));
    }

    /** A load asked for while a save is in flight waits for the save to end. */
    @Test
    public void loadWaitsForTheSaveInFlight() {
        AudioCacheService service = cache();
        service.saveCache("a.dat");
        // The load is asked for while the save is still in flight.
        service.loadCache("a.dat");
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // Only the saver was started; the load started no service of its own.
        assertEquals(null, shadowOf(host.app).peekNextStartedService());
        // Running the saver by hand ends the save, after which the waiting load runs.
        host.app.startService(saver);
        host.run();
        assertEquals("a.dat", service.loadedFile);
    }

    /** On a fresh install the screen's cache file does not exist yet; the cache is saved to it all the same when the service ends. */
    @Test
    public void aFreshCacheIsSavedWhenTheServiceEnds() {
        host.launch();
        cache().setTargetPath("a", "/x/a.mp3");
        cache().onDestroy();
        // The destroyed instance is dropped from host.services, so the path checked below has to
        // come back from the file that onDestroy saved.
        host.services.remove(AudioCacheService.class);
        send("LOAD_CACHE", "FILENAME", "Audio255869_cache.dat");
        assertEquals("/x/a.mp3", cache().getTargetPath("a"));
    }

    @Test
    public void refusedDownloadsCacheNothing() {
        AudioCacheService service = cache();
        send("DOWNLOAD", "FROM_URI", base + "/page.html");
        // The HTML page is refused by its content type and "/fail" by its status 500. Each reports
        // DOWNLOADING and then an ERROR whose FILE text comes from the string resources.
        send("DOWNLOAD", "FROM_URI", base + "/fail.mp3");
        assertEquals(Arrays.asList(
                "DOWNLOADING", "ERROR " + host.app.getString(R.string.download_unacceptable_type, "text/html"),
                "DOWNLOADING", "ERROR " + host.app.getString(R.string.download_http_error, 500)), sent());
        // The truncated "/cut" body is tested only through the item's status in the loop below.
        send("DOWNLOAD", "FROM_URI", base + "/cut.mp3");
        for (String path : new String[] {"/page.html", "/fail.mp3", "/cut.mp3"}) {
            assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(base + path));
            assertFalse(service.isCached(base + path));
            assertFalse(new File(service.getTargetPath(base + path)).exists());
        }

        // An empty URI, no active network and a disconnected network each refuse the download at
        // once.
        assertFalse(service.download("", false, false));
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "/song.mp3", false, false));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(service.download(base + "/song.mp3", false, false));
        host.run();
        // Three requests: only the three downloads above reached the server.
        assertEquals(3, requests.get());
    }

    /** A row's download (group 12), delete (group 19) and download-and-play (group 11) menu items act through the bound cache service. */
    @Test
    public void rowMenuDownloadsAndDeletes() throws IOException {
        String uri = base + "/row.mp3";
        Audio255869 screen = launchWithRow(uri);
        // The one row built by launchWithRow shows its title and description.
        assertEquals("Row | Streamed\n", host.rows());

        // Group 12 downloads the row's track without starting playback.
        screen.onContextItemSelected(menuItem(12));
        host.run();
        assertTrue(cache().isCached(uri));
        File file = new File(cache().getTargetPath(uri));
        assertTrue(file.exists());
        assertFalse(host.service(AudioService.class).isPlaying());

        screen.onContextItemSelected(menuItem(19));
        host.run();
        assertFalse(cache().isCached(uri));
        assertFalse(file.exists());

        // Group 11 downloads the track again and also starts AudioService on it, so the track
        // title shows "Row".
        screen.onContextItemSelected(menuItem(11));
        host.run();
        assertTrue(cache().isCached(uri));
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals("Row", host.text(R.id.track_title));
    }

    /** On each start the screen's CacheStatusTask clears the downloaded flag of a file gone from disk. */
    @Test
    public void cacheStatusFollowsTheDisk() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String uri = base + "/gone.mp3";
        launchWithRow(uri).onContextItemSelected(menuItem(12));
        host.run();
        // The activity is taken down and brought back so that a new start runs; with the file
        // still on disk the item stays cached.
        host.controller.pause().stop().restart().start().resume();
        host.run();
        assertTrue(cache().isCached(uri));
        // The file is deleted behind the service's back; the next start must notice that it is
        // gone.
        assertTrue(new File(cache().getTargetPath(uri)).delete());
        host.controller.pause().stop().restart().start().resume();
        host.run();
        assertFalse(cache().isCached(uri));
    }

    /** The row menu's cancel (group 13) stops a running download: no file is kept and the item is CANCELLED. */
    @Test
    public void rowMenuCancelsARunningDownload() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        server.createContext("/slow", exchange -> {
            // Declares 4 bytes and sends 2, then waits up to 500 × 10 ms, about 5 s, for
            // FileDownloader to record a cancelled URI before sending the rest.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[2]);
            exchange.getResponseBody().flush();
            started.countDown();
            for (int i = 0; (i < 500) && (ReflectionHelpers.getField(host.services.get(FileDownloader.class), "cancelledUri") == null); i++) {
                sleep(10);
            }
            exchange.getResponseBody().write(new byte[2]);
            exchange.close();
        });
        String uri = base + "/slow.mp3";
        Audio255869 screen = launchWithRow(uri);
        screen.onContextItemSelected(menuItem(12));
        // Idling the main looper delivers the screen's request. FileDownloader is then started by
        // hand with the intent the screen queued.
        shadowOf(Looper.getMainLooper()).idle();
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Once the first two bytes are out, the download is in progress, so its status must read
        // DOWNLOADING.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache().getStatus(uri));

        // Group 13 cancels while the server is still holding back the last two bytes.
        screen.onContextItemSelected(menuItem(13));
        host.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getStatus(uri));
        assertFalse(new File(cache().getTargetPath(uri)).exists());
    }

    private Audio255869 launchWithRow(String uri) throws IOException {
        // Writes a playlist file with one streamed track titled "Row" before launch, so the screen
        // starts with that single row.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("web", "Web");
        expander.setTracks(new String[] {uri}, new String[] {"Row"}, new String[] {"Streamed"}, new String[] {"stream"});
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio255869_playlist.json", 0))) {
            new Playlist.PlaylistFile(expander.build()).write(out);
        }
        return host.launch();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again rather than swallowed; the caller's wait loop still
            // runs to its own limit.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Only the group id is set, with item id 0; these tests select the row action by group id
     * alone.
     */
    private static RoboMenuItem menuItem(int group) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        return item;
    }
}
