/*
 * Tests the download cache service and the set-ringtone service end to end under Robolectric. A
 * local HTTP server on a port the system picks serves a fixed byte array as /track.mp3. A receiver
 * registered on the application turns each cache or ringtone broadcast into a short name in heard,
 * so a test can assert a whole sequence at once. Robolectric only records started services, so
 * runNextStarted builds and starts each recorded one, and await idles the main looper until the
 * worker threads' broadcasts arrive. The cache keeps its URI-to-file map over a restart: it saves
 * the map when destroyed and loads it when started with a file name.
 */
package com.mivorio.dev540217.app696617;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheAndRingtoneTest {
    private static final String P = "com.mivorio.dev540217.app696617.";
    /**
     * Any bytes will do for a track, because the tests only compare what is downloaded or copied
     * against this array.
     */
    private static final byte[] TRACK = "not really audio, but bytes enough".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver, in the order the broadcasts arrive.
     */
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.DELETED", "AudioCacheSaver.broadcast.SAVED",
                "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A status extra wins over the action, so download progress reads as "QUEUED" or
                // "DOWNLOADING", while other broadcasts read as their action without P, for
                // example "AudioCache.broadcast.LOADED".
                String status = intent.getStringExtra(P + "extra.STATUS");
                heard.add(status != null ? status : intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Robolectric records started services; this starts the next one as the system would. */
    private <T extends Service> T runNextStarted(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails when the next recorded service is not the one the caller expected, so the order in
        // which services start is checked as well.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** Lets the services' worker threads run and delivers their broadcasts until done holds. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Waits ten seconds at most; the failure message lists what was heard, to show where the
        // sequence stopped.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; heard " + heard, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static Intent cacheIntent(String action, String key, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + key, value);
    }

    private ServiceController<AudioCacheService> loadCache() throws InterruptedException {
        // LOADED is counted first so that the wait needs a new one: loadCache runs twice in one
        // test, and the earlier broadcast would otherwise end the second wait at once.
        int loaded = count("AudioCache.broadcast.LOADED");
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("LOAD_CACHE", "FILENAME", "test_cache.dat")).create().startCommand(0, 1);
        // The cache service hands loading to a separate loader service, which must be run here.
        runNextStarted(AudioCacheLoader.class);
        await(() -> count("AudioCache.broadcast.LOADED") > loaded);
        return controller;
    }

    private int count(String name) {
        int n = 0;
        for (String s : heard) if (s.equals(name)) n++;
        return n;
    }

    /** As the screens start it: an explicit intent with no action. */
    private void setAsRingtone(AudioItem item) throws InterruptedException {
        // No action is set, so the service is chosen only by the explicit component.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        app.startService(intent);
        runNextStarted(SetRingtoneService.class);
        await(() -> !heard.isEmpty());
    }

    @Test
    public void setsTheDefaultRingtoneFromATrack() throws Exception {
        File track = new File(app.getFilesDir(), "bell.mp3");
        Files.write(track.toPath(), TRACK);
        setAsRingtone(new AudioItem(track.getPath(), "Bell", "A bell", AudioItem.Type.FILE));

        assertEquals("[SetRingtoneService.RINGTONE_SET]", heard.toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The ringtone is copied into the media store's external audio table, and reading it back
        // gives the same bytes.
        assertTrue(String.valueOf(ringtone), ringtone.toString().startsWith("content://media/external/audio/"));
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(TRACK, in.readAllBytes());
        }
    }

    @Test
    public void refusesALiveStream() throws Exception {
        setAsRingtone(new AudioItem(url("/live"), "Live", "A stream", AudioItem.Type.STREAM));

        assertEquals("[SetRingtoneService.ERROR]", heard.toString());
        // Idling shows the toast posted for the refused stream; no default ringtone gets set.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void downloadsATrackKeepsItOverARestartAndDeletesIt() throws Exception {
        String uri = url("/track.mp3");
        ServiceController<AudioCacheService> first = loadCache();
        AudioCacheService service = first.get();

        // The download is a second command to the same service instance, hence start id 2.
        first.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 2);
        runNextStarted(FileDownloader.class);
        await(() -> heard.contains("DOWNLOADED"));
        // The load comes first, then each state of the download as it changes.
        assertEquals("[AudioCache.broadcast.LOADED, QUEUED, DOWNLOADING, DOWNLOADED]", heard.toString());
        File file = new File(service.getFilePath(uri));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));

        // The service saves its map when it goes; a new one loads it back.
        first.destroy();
        // Destroying the service starts a saver service; its SAVED broadcast means the map is on
        // disk before the second load.
        runNextStarted(AudioCacheSaver.class);
        await(() -> heard.contains("AudioCacheSaver.broadcast.SAVED"));
        ServiceController<AudioCacheService> second = loadCache();
        AudioCacheService restarted = second.get();
        assertTrue(restarted.isCached(uri));
        assertEquals(file.getPath(), restarted.getFilePath(uri));

        // The delete goes to the restarted service; both the file and the cache entry must be gone
        // afterwards.
        second.withIntent(cacheIntent("DELETE", "FROM_URI", uri)).startCommand(0, 2);
        await(() -> heard.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(restarted.isCached(uri));
    }

    @Test
    public void aMissingTrackEndsInError() throws Exception {
        String uri = url("/missing.mp3");
        // No cache is loaded first, so only the download's own states are heard.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("DOWNLOAD", "FROM_URI", uri)).create().startCommand(0, 1).get();
        runNextStarted(FileDownloader.class);
        await(() -> heard.contains("ERROR"));

        assertEquals("[QUEUED, DOWNLOADING, ERROR]", heard.toString());
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        // getFilePath still gives a path for the failed URI, but no file is left there.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }
}
