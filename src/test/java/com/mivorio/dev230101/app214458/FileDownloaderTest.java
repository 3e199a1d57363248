/*
 * Drives the FileDownloader intent service against a local HTTP server and checks the broadcasts
 * it sends. setUp serves three paths (a wav body, an HTML page and a slow body held back by a
 * latch) and registers a local receiver that records every downloader broadcast. Each test builds
 * a request intent, runs onHandleIntent directly or on a worker thread, and then compares the
 * short action names that actions() collects. The release latch is shared by the slow handler and
 * the tests, and tearDown counts it down so a stalled handler ends before the server stops.
 */
package com.mivorio.dev230101.app214458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix that every downloader action and extra name starts with; the tests append the short
     * names to it.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app214458.";
    /**
     * 5000 zero bytes served as the sound; the downloaded file size and the TOTAL_BYTES extra are
     * both checked against this length.
     */
    private static final byte[] BODY = new byte[5000];

    private HttpServer server;
    /**
     * Holds back the second half of /slow until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The receiver adds to this only when the main looper runs, so the list is current only after
     * actions() has idled that looper.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the chosen one back, so runs
        // never clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sound.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared length equals the body, so the client learns the total size before
            // reading any bytes.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Two bytes is the length of "hi"; the charset parameter after the type still has to
            // be rejected as text/html.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("hi".getBytes());
            exchange.close();
        });
        // Sends half the body, then waits until the test lets it go on.
        server.createContext("/slow", exchange -> {
            // Declares twice the body but writes only the first half before waiting, so the
            // download is still running after its first PROGRESS broadcast.
            exchange.sendResponseHeaders(200, BODY.length * 2);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY);
            out.flush();
            try {
                // The wait is capped at 10 seconds, so a test that never releases the latch still
                // lets the handler finish.
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A null target leaves out TO_PATH, which the downloader answers with an ERROR carrying
     * "Invalid parameters"; every request lists text/html as unacceptable.
     */
    private Intent request(String from, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", from);
        if (to != null) {
            intent.putExtra(PREFIX + "extra.TO_PATH", to.getAbsolutePath());
        }
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private List<String> actions() {
        // Delivers pending local broadcasts before reading the list; the short name is the text
        // after the last dot, so an action ending in broadcast.PROGRESS gives PROGRESS.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private void awaitAction(String action) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, and returns even if the action never
        // arrives, leaving the later asserts to report the failure.
        for (int i = 0; i < 500 && !actions().contains(action); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sound.wav");
        Intent intent = request(url("/sound.wav"), to);
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);

        // One download sends exactly these three broadcasts in this order; the 5000-byte body
        // produces a single PROGRESS.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(BODY.length, Files.size(to.toPath()));
        // Index 2 is DOWNLOADED and index 1 is PROGRESS, following the order just checked.
        assertEquals(to.getAbsolutePath(), received.get(2).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals((long) BODY.length, received.get(1).getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));

        // A folder as target: the file is named after the source.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sounds");
        assertTrue(folder.mkdir());
        Intent intoFolder = request(url("/sound.wav"), folder);
        Robolectric.buildIntentService(FileDownloader.class, intoFolder).create().get().onHandleIntent(intoFolder);
        assertEquals(BODY.length, Files.size(new File(folder, "sound.wav").toPath()));
    }

    @Test
    public void reportsErrorsForMissingTargetAndUnacceptableType() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page");
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Three requests run on one service instance: no target gives ERROR with no DOWNLOADING,
        // while the HTML page and the unknown path each start and then fail, which makes the five
        // actions below.
        downloader.onHandleIntent(request(url("/sound.wav"), null));
        downloader.onHandleIntent(request(url("/page"), to));
        downloader.onHandleIntent(request(url("/missing"), to));

        assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertEquals("Invalid parameters", received.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slow.wav");
        Intent intent = request(url("/slow"), to);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        // Runs the download on its own thread because it blocks inside the slow handler, which
        // keeps the test thread free to send the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        awaitAction("PROGRESS");

        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        cancel.putExtra(PREFIX + "extra.FROM_URI", url("/slow"));
        // Calling onStartCommand directly delivers the cancel while onHandleIntent is still
        // running, and FROM_URI names the download to stop.
        downloader.onStartCommand(cancel, 0, 2);
        // Releases the rest of the body so the worker can return; the run must still end as
        // CANCELLED, with no DOWNLOADED and no file left behind.
        release.countDown();
        worker.join(10000);

        List<String> actions = actions();
        assertTrue(actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED"));
        assertFalse(to.exists());

        // A cancel without extras stops all; no queued cancel is taken for a download.
        downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL"), 0, 3);
        // Idles every looper so anything the extra-less cancel posted is handled before the check
        // that no ERROR was sent.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        assertFalse(actions().contains("ERROR"));
    }
}
