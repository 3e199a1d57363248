/*
 * Robolectric tests of AudioCacheService against a local HTTP server that answers every request
 * with its own path as a wav body, so a cached file's contents name the URL it came from. Commands
 * go straight to onStartCommand through send. Work the service starts is run by runStartedServices
 * as IntentServices until none is left. Results are checked through the cache map, the files and
 * the local broadcasts the receiver collects. The tests cover download, the already-cached answer
 * and overwrite, no network, delete, save and load, merge, switching cache files mid-download, and
 * eviction past capacity.
 */
package com.mivorio.dev230101.app214458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcasts; the test builds every name
     * from it, so it must match the names the service uses.
     */
    private static final String P = "com.mivorio.dev230101.app214458.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String FILENAME = P + "extra.FILENAME";

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new process: no broadcast manager left from an earlier test.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Async tasks run at once on the calling thread, so their results are in place before the
        // loopers are idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 binds any free local port, and url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is the request path, for example /a.wav for url("a.wav").
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Listed so broadcasts carrying CATEGORY_DEFAULT still match, since every category of an
        // intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Built after the receiver is registered, so all of its broadcasts are collected.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Stops the server with no delay so its port is freed.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static Intent command(String action) {
        return new Intent(P + "AudioCache.action." + action);
    }

    /**
     * Calls onStartCommand directly with start id 1, then idles the main looper so queued
     * main-thread work runs.
     */
    private static void send(AudioCacheService to, Intent intent) {
        to.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: builds each service the app started, delivers its intent, idles the loopers. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // Repeats until no started service is pending, because a service run here may start
        // another. Each pass idles the background loopers and then the main one. It then builds
        // the next started intent's IntentService and gives it one start command.
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(type, intent).create().startCommand(0, 1);
            }
        } while (intent != null);
    }

    private String download(String name) throws Exception {
        send(service, command("DOWNLOAD").putExtra(FROM_URI, url(name)));
        runStartedServices();
        return url(name);
    }

    /**
     * Matches the action and either the FROM_URI or the FILENAME extra, so one check serves both
     * URL and cache-file broadcasts.
     */
    private boolean received(String action, String about) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                    && (about.equals(intent.getStringExtra(FROM_URI)) || about.equals(intent.getStringExtra(FILENAME)))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadQueuesFetchesMarksCachedAndAutoplays() throws Exception {
        String uri = url("a.wav");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        send(service, command("DOWNLOAD").putExtra(FROM_URI, uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // Queued at once, before any started service runs.
        assertEquals(CacheItem.Status.QUEUED, service.cacheMap.getStatus(uri));

        runStartedServices();

        assertEquals(CacheItem.Status.DOWNLOADED, service.cacheMap.getStatus(uri));
        assertTrue(service.isCached(uri));
        assertEquals("/a.wav", new String(Files.readAllBytes(new File(service.getCachePath(uri)).toPath())));
        assertTrue(received("DOWNLOADED", uri));
        // Once the download ends, the autoplay PendingIntent fires as the first app broadcast.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadOfCachedFileAnswersAlreadyInCache() throws Exception {
        String uri = download("b.wav");

        send(service, command("DOWNLOAD").putExtra(FROM_URI, uri));

        assertTrue(received("ALREADY_IN_CACHE", uri));
        // When the file is already cached the answer is immediate: no service starts and
        // foreground mode ends.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Overwrite fetches the file again.
        File file = new File(service.getCachePath(uri));
        // Writing old first proves the overwrite fetched the file again, since the server sends
        // /b.wav.
        Files.write(file.toPath(), "old".getBytes());
        send(service, command("DOWNLOAD").putExtra(FROM_URI, uri).putExtra(P + "extra.OVERWRITE", true));
        runStartedServices();
        assertEquals("/b.wav", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void downloadWithoutNetworkReturnsFalseAndStartsNothing() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        // With a disconnected active network, download returns false without queueing anything.
        assertFalse(service.download(url("c.wav"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
        String uri = download("d.wav");
        File file = new File(service.getCachePath(uri));

        send(service, command("DELETE").putExtra(FROM_URI, uri));

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertTrue(received("DELETED", uri));
    }

    @Test
    public void savedCacheLoadsIntoFreshService() throws Exception {
        String uri = download("e.wav");
        send(service, command("SAVE_CACHE").putExtra(FILENAME, "saved.dat"));
        runStartedServices();
        AudioCacheService.registerCache("saved.dat", null);

        // A separate service instance, with currentFileName set to saved.dat, loads that file and
        // then reports the saved URL as cached.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.currentFileName = "saved.dat";
        send(fresh, command("LOAD_CACHE").putExtra(FILENAME, "saved.dat"));
        runStartedServices();

        assertTrue(fresh.isCached(uri));
        assertTrue(received("LOADED", "saved.dat"));
    }

    @Test
    public void loadedCacheWithMergeAndDeleteIsMergedAndItsFileDeleted() throws Exception {
        // A legacy cache file holding f.wav is merged into a service that already has g.wav
        // queued. Both items survive, the map stays registered under merged.dat and the legacy
        // file is deleted.
        AudioCacheMap legacy = new AudioCacheMap(10, null);
        legacy.setFlag(url("f.wav"), true);
        AudioCacheSaver.save(app, "legacy.dat", legacy);
        service.currentFileName = "merged.dat";
        service.setStatus(url("g.wav"), CacheItem.Status.QUEUED);

        service.startService(new Intent(service, AudioCacheLoader.class).putExtra(FILENAME, "legacy.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        runStartedServices();

        assertTrue(service.isCached(url("f.wav")));
        assertTrue(service.hasItem(url("g.wav")));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("merged.dat"));
        assertFalse(app.getFileStreamPath("legacy.dat").exists());
        assertTrue(received("LOADED", "legacy.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileLandsInThatFile() throws Exception {
        String uri = url("h.wav");
        // The download is queued while other.dat is current, and current.dat is selected before it
        // runs; the result still lands in other.dat, not in the now-current map.
        service.currentFileName = "other.dat";
        send(service, command("DOWNLOAD").putExtra(FROM_URI, uri));
        service.selectCache("current.dat", false);

        runStartedServices();

        assertTrue(AudioCacheLoader.load(app.getFileStreamPath("other.dat")).isCached(uri));
        assertFalse(service.hasItem(uri));
        assertTrue(received("DOWNLOADED", uri));
    }

    @Test
    public void itemPastCapacityEvictsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        File used = new File(service.getCachePath(url("used")));
        File unused = new File(service.getCachePath(url("unused")));
        used.getParentFile().mkdirs();
        assertTrue(used.createNewFile() && unused.createNewFile());
        service.setStatus(url("used"), CacheItem.Status.DOWNLOADED);
        service.setStatus(url("unused"), CacheItem.Status.DOWNLOADED);
        // Fills the cache to capacity with used, unused and n2 up to size-1, for example ten items
        // for a size of 10.
        for (int i = 2; i < AudioCacheService.getCacheSize(); i++) {
            service.setStatus(url("n" + i), CacheItem.Status.QUEUED);
        }
        // Touching used makes unused the least recently used. Adding last, one past capacity, then
        // evicts unused, deletes its file and broadcasts DELETED.
        service.setStatus(url("used"), CacheItem.Status.PLAYING);

        service.setStatus(url("last"), CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(unused.exists());
        assertFalse(service.hasItem(url("unused")));
        assertTrue(received("DELETED", url("unused")));
        assertTrue(used.exists());
    }
}
