/*
 * Robolectric tests for AudioCacheService and FileDownloader against a local HTTP server that
 * serves a 50000-byte track and an HTML page. setUp records every local broadcast of the listed
 * actions, and actions() drains them after idling the main looper, so each assertion sees only
 * what happened since the last call. Services the cache starts are run by hand on the test thread
 * through runStartedService. AsyncTasks run inline, so their work finishes before the next step.
 */
package com.mivorio.dev665279.app896739;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String EXTRA = "com.mivorio.dev665279.app896739.extra.";
    /**
     * Only the length, 50000, is checked after a download.
     */
    private static final byte[] SONG = new byte[50000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Filled by the receiver as the main looper delivers, and emptied by actions().
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work at once on the calling thread instead of a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html", "<html></html>".getBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Outcomes of both classes are collected, so one receiver serves every test.
        for (String action : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction("com.mivorio.dev665279.app896739." + action);
        }
        // The broadcasts carry CATEGORY_DEFAULT, and an intent matches a filter only if the filter
        // lists each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length gives the client an exact Content-Length body.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The actions broadcast since the last call, without the package prefix. */
    private List<String> actions() {
        // Local broadcasts go through the main looper, so idling it first delivers everything
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().replace("com.mivorio.dev665279.app896739.", ""));
        }
        // Clearing makes the next call report only newer broadcasts.
        broadcasts.clear();
        return actions;
    }

    /** Runs the service the app started last, as the system would, on this thread. */
    private void runStartedService() throws Exception {
        // Takes the next started service; if none was started, intent is null and the call throws.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, intent).create().get();
        // Looked up on IntentService so it works for any subclass; setAccessible is needed because
        // the method is protected there.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Idles again so broadcasts sent by the service are delivered before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<AudioCacheService> cacheService() {
        // Only create() is run; each test sends its own intents through startCommand.
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    private static Intent cacheAction(String action, String url) {
        return new Intent("com.mivorio.dev665279.app896739.AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", url);
    }

    @Test
    public void downloadStoresTheTrackAndDeleteRemovesIt() throws Exception {
        ServiceController<AudioCacheService> controller = cacheService();
        AudioCacheService cache = controller.get();
        String url = base + "/song.mp3";

        // The cache hands the download to a started service, which runStartedService then runs.
        controller.withIntent(cacheAction("DOWNLOAD", url)).startCommand(0, 1);
        runStartedService();
        assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(cache.isItemCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        File file = new File(cache.getItemPath(url));
        // The stored file must lie under the cache directory and hold the full body.
        assertTrue(file.getPath().startsWith(cache.getCacheDirectory()));
        assertEquals(SONG.length, Files.readAllBytes(file.toPath()).length);

        // A second download of a cached URL starts no service, answers ALREADY_IN_CACHE at once
        // and leaves the foreground.
        controller.withIntent(cacheAction("DOWNLOAD", url)).startCommand(0, 2);
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(actions().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Delete is handled inside startCommand, so no started service is run.
        controller.withIntent(cacheAction("DELETE", url)).startCommand(0, 3);
        assertTrue(actions().contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(url));
    }

    @Test
    public void theCacheIndexSurvivesASaveAndALoad() throws Exception {
        ServiceController<AudioCacheService> controller = cacheService();
        // switchCache starts a service, run here before the index is edited.
        controller.get().switchCache("index.dat");
        runStartedService();
        controller.get().setItemFlag("http://x/a.mp3", true);
        controller.get().setItemStatus("http://x/a.mp3", CacheItem.CacheState.DOWNLOADED);
        controller.withIntent(new Intent("com.mivorio.dev665279.app896739.AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        runStartedService();
        assertTrue(actions().contains("AudioCache.broadcast.SAVED"));
        controller.destroy();
        // With the old service destroyed and putCacheMap given null for index.dat, the next
        // service's item can only come from what SAVE_CACHE wrote.
        AudioCacheService.putCacheMap("index.dat", null);

        ServiceController<AudioCacheService> next = cacheService();
        next.get().switchCache("index.dat");
        runStartedService();
        assertTrue(actions().contains("AudioCache.broadcast.LOADED"));
        assertTrue(next.get().isItemCached("http://x/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.get().getCacheItem("http://x/a.mp3").state);
    }

    private Intent download(String path, File to) {
        // Refusing text/html lets the page path test the rejected-type outcome.
        Intent intent = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + path)
                .putExtra(EXTRA + "TO_PATH", to.getPath());
        ArrayList<String> refused = new ArrayList<>();
        refused.add("text/html");
        return intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused);
    }

    private void runDownloader(Intent intent) {
        // onHandleIntent runs on this thread, so the download is over when it returns.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void fileDownloaderReportsProgressAndItsOutcomes() throws Exception {
        File to = new File(app.getCacheDir(), "song.mp3");
        runDownloader(download("/song.mp3", to));
        // A 50000-byte body must give exactly one PROGRESS broadcast before DOWNLOADED.
        assertEquals(List.of("FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED"), actions());
        assertEquals(SONG.length, to.length());

        // The page answers text/html, which is refused, so the download ends in ERROR and leaves
        // no file.
        runDownloader(download("/page.html", new File(app.getCacheDir(), "page.mp3")));
        assertEquals(List.of("FileDownloader.broadcast.ERROR"), actions());
        assertFalse(new File(app.getCacheDir(), "page.mp3").exists());

        // An intent without TO_PATH also ends in ERROR.
        runDownloader(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "/song.mp3"));
        assertEquals(List.of("FileDownloader.broadcast.ERROR"), actions());

        // A cancel that matched no download is queued behind it as well, and does nothing there.
        runDownloader(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA + "FROM_URI", base + "/other.mp3"));
        assertEquals(List.of(), actions());
    }

    @Test
    public void aCancelledDownloadEndsInCancelled() throws Exception {
        Intent intent = download("/slow.mp3", new File(app.getCacheDir(), "cancelled.mp3"));
        // Built before the handler so the handler can call this same instance's onStartCommand
        // mid-transfer.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // The server sends half the track, then the user cancels, then the rest arrives.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared, so the client keeps reading after the first half.
            exchange.sendResponseHeaders(200, SONG.length);
            OutputStream out = exchange.getResponseBody();
            out.write(SONG, 0, SONG.length / 2);
            out.flush();
            // Runs on the server's thread while onHandleIntent is blocked reading on the test
            // thread.
            downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
                    .putExtra(EXTRA + "FROM_URI", base + "/slow.mp3"), 0, 2);
            out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
            out.close();
        });
        downloader.onHandleIntent(intent);
        // Once cancelled, the download must broadcast CANCELLED and remove the partial file.
        assertTrue(actions().contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(new File(app.getCacheDir(), "cancelled.mp3").exists());
    }
}
