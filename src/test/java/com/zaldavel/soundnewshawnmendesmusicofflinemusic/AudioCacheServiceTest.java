/*
 * Robolectric tests of AudioCacheService, run through Host against a local HttpServer. The server
 * serves a 100000-byte song as audio/mpeg, an HTML page, and a 404. Each test starts intents or
 * calls the bound service directly, then waits for the local broadcasts it expects. The tests
 * check where the downloaded bytes land, the order of the status broadcasts, the saved cache file
 * and its reload in a new service, deletion, and the error outcomes: a wrong content type, a 404,
 * an empty URI and no network. The static `cacheMaps` is reset before each test, so every test
 * starts without the maps an earlier one held.
 */
package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are all built on the package name, so they are composed here instead
     * of imported.
     */
    private static final String PREFIX = "com.zaldavel.soundnewshawnmendesmusicofflinemusic.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * Filled in setUp with a repeating byte pattern, so the file read back can be compared byte
     * for byte. Its length is also the TOTAL_BYTES the progress broadcast must report.
     */
    private static final byte[] SONG = new byte[100000];

    private HttpServer server;
    /**
     * Counts every HTTP request the server sees. This lets a test prove that a cached file is not
     * fetched again and that a refused download never reaches the server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private String base;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The cast wraps, so the bytes run 0..127, then -128..-1, and repeat.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Only /song.mp3 gets audio bytes and audio/mpeg. Only /missing.mp3 gets a 404, so
            // /page.mp3 is a 200 answer of the wrong type.
            byte[] body = path.equals("/song.mp3") ? SONG : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.equals("/song.mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The static field lives beyond one test; clearing it keeps maps from an earlier test out
        // of this one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Host keeps only these actions, including the progress broadcast, which uses
        // FileDownloader's names.
        host = new Host(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                PREFIX + "FileDownloader.broadcast.PROGRESS");
        // Host routes started intents to this same instance, so direct calls and intents act on
        // one object.
        service = bound();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bound() {
        // onBind gives a LocalBinder, whose getService returns the service instance itself.
        return ((LocalBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent()))
                .getService();
    }

    /**
     * The intent names its component explicitly, because Host.start finds the service class from
     * it.
     */
    private Intent intent(String action, String uri) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * Reads host.broadcasts without removing anything, unlike await, so it sees every
     * STATUS_CHANGE in the order it arrived.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private String download(String uri) throws InterruptedException {
        host.start(intent("DOWNLOAD", uri));
        return host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndSavesIt() throws Exception {
        // The cache file is selected before it has been written, which ends in an ERROR broadcast.
        // Awaiting it takes it off the list, so it cannot be mistaken for a download error later.
        service.selectCache("cache.bin", false);
        host.await(BROADCAST + "ERROR");
        String uri = base + "/song.mp3";
        List<Intent> played = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("autoplay"), Context.RECEIVER_NOT_EXPORTED);
        // The receiver above counts each time the service sends this PendingIntent.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0,
                new Intent("autoplay").setPackage(host.app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        host.start(intent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        // Each await removes the broadcast it returns, so the later awaits look only for new ones.
        String path = host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(SONG.length, host.await(PREFIX + "FileDownloader.broadcast.PROGRESS")
                .getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals("cache.bin", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(new File(host.app.getFilesDir(), "audio_cache").getPath(), new File(path).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.hasDownloadedFile(uri));
        assertEquals(path, service.getFilePath(uri));
        // One download passes through exactly these three statuses, in this order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses().toString());
        assertEquals(1, played.size());
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());

        // A second request for the same URI is answered from the cache: the same path comes back
        // and the request count stays at 1.
        host.start(intent("DOWNLOAD", uri));
        assertEquals(path, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
        assertEquals(1, requests.get());
    }

    @Test
    public void refusedOrFailedDownloadIsAnError() throws Exception {
        // The HTML answer and the 404 both leave the item in ERROR with no file on disk. A path is
        // still given for the item even though nothing exists there.
        for (String name : new String[]{"/page.mp3", "/missing.mp3"}) {
            String uri = base + name;
            host.start(intent("DOWNLOAD", uri));
            assertTrue(host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains(name));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.hasDownloadedFile(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertFalse(service.queueDownload(""));

        ConnectivityManager connectivity =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, queueing is refused without any request being made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(base + "/song.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Two requests: one each for /page.mp3 and /missing.mp3.
        assertEquals(2, requests.get());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = base + "/song.mp3";
        String path = download(uri);

        host.start(intent("DELETE", uri));

        assertEquals(path, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasDownloadedFile(uri));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        String uri = base + "/song.mp3";
        service.selectCache("offline.bin", false);
        host.await(BROADCAST + "ERROR");
        // The item's state and flag are set directly, so the save needs no HTTP download.
        service.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        service.setItemFlag(uri, true);
        host.start(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.await(BROADCAST + "SAVED");

        // The maps are cleared and a new service is built, so LOADED and the item's state can only
        // come from the saved file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.selectCache("offline.bin", false);
        assertEquals("offline.bin", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));

        assertTrue(next.hasDownloadedFile(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.getItem(uri).state);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download is queued on first.bin, and then second.bin is selected before it finishes.
        // The result must be recorded in first.bin, not in the cache now selected.
        service.selectCache("first.bin", false);
        host.await(BROADCAST + "ERROR");
        String uri = base + "/song.mp3";
        service.queueDownload(uri);
        service.selectCache("second.bin", false);
        host.await(BROADCAST + "ERROR");

        String path = host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        assertFalse(service.containsItem(uri));
        // The file is read straight from disk, bypassing the service.
        AudioCacheMap first = AudioCacheMap.load(host.app, "first.bin");
        assertTrue(first.isDownloaded(uri));
        assertEquals(path, first.getFilePath(uri));
    }
}
