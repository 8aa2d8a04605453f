/*
 * Drives AudioCacheService under Robolectric against a local HTTP server, playing the system's
 * part by hand. send calls onStartCommand on the service directly, and runNextService starts
 * whatever service the app asked Android to start. IntentService work runs on its own thread, so
 * each step waits for the expected broadcast through broadcasts.await. The count passed to await
 * is how many broadcasts of that action the test expects by then.
 */
package com.teldelor.RaiApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.teldelor.RaiApp.AudioCache.action.";
    private static final String BROADCAST = "com.teldelor.RaiApp.AudioCache.broadcast.";
    private static final String EXTRA = "com.teldelor.RaiApp.extra.";

    /**
     * Holds back the /slow response body until counted down; tearDown counts it down so a waiting
     * server thread can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * One instance per service class name, so a later intent reaches the same FileDownloader that
     * holds a running download, as with a real started service.
     */
    private final Map<String, Service> running = new HashMap<>();
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Broadcasts broadcasts;
    /**
     * Each delivered intent gets the next startId; setUp uses 1.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        // serves each path's own name as its content; /slow... holds back its rest until released
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are labelled text/html, which the download of page.html is
            // expected to refuse.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 sends the body chunked, so the client sees its end only when the
            // stream closes.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(path.getBytes());
                if (path.startsWith("/slow")) {
                    // Flushing lets the downloader read the first bytes and report DOWNLOADING
                    // while the rest is held back.
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[100_000]);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A pool of threads lets other requests be served while a /slow handler waits.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Port 0 asked for any free port; the real one is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        broadcasts = new Broadcasts(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED", "com.teldelor.RaiApp.FileDownloader.broadcast.CANCELLED",
                "com.teldelor.RaiApp.AudioCacheSaver.broadcast.SAVED");
        controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, startId);
        service = controller.get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static Intent action(String name) {
        return new Intent(ACTION + name);
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Plays Android's part: starts the service the app asked for, in its running instance if there is one. */
    @SuppressWarnings("unchecked")
    private void runNextService() throws Exception {
        // Called only where a start is expected; with none the intent is null and this step
        // throws.
        Intent intent = shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        if (!running.containsKey(name)) {
            running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get());
        }
        // onStartCommand only queues the intent; the work runs on the service's own thread, so
        // callers await its broadcast.
        running.get(name).onStartCommand(intent, 0, ++startId);
    }

    /** Sends DOWNLOAD of the url and runs the FileDownloader it starts. */
    private void startDownload(String url, boolean overwrite) throws Exception {
        send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", overwrite)
                .putExtra(EXTRA + "AUTOPLAY", true));
        runNextService();
    }

    private Intent download(String url, boolean overwrite, int count) throws Exception {
        startDownload(url, overwrite);
        // The second download of a test passes 2, because it expects the second DOWNLOADED
        // broadcast.
        return broadcasts.await(BROADCAST + "DOWNLOADED", count);
    }

    private Intent saveOrLoad(String name, String filename, String result, int count) throws Exception {
        send(action(name).putExtra(EXTRA + "FILENAME", filename));
        runNextService();
        return broadcasts.await(BROADCAST + result, count);
    }

    @Test
    public void boundServiceAnswersQueriesAndTellsStatusChanges() throws Exception {
        AudioCacheService bound = ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        assertSame(service, bound);
        List<String> told = new ArrayList<>();
        bound.setListener((file, status) -> told.add(file + " " + status));
        String url = base + "/x.mp3";

        bound.setItem(url, 40, CacheStatus.DOWNLOADING);
        bound.setFilePath(url, "/cache/audio/one.mp3");
        bound.setCached(url, true);
        bound.setStatus(url, CacheStatus.READY);

        assertEquals(CacheStatus.READY, bound.getStatus(url));
        assertTrue(bound.contains(url));
        assertTrue(bound.isCached(url));
        assertEquals("/cache/audio/one.mp3", bound.getPath(url));
        assertEquals("one.mp3", bound.getLocalName(url));
        assertEquals(40, bound.getItem(url).progress);
        // setItem reports DOWNLOADING and setStatus reports READY, while setFilePath and setCached
        // notify nothing.
        assertEquals(List.of(url + " DOWNLOADING", url + " READY"), told);
        Intent change = broadcasts.await(BROADCAST + "STATUS_CHANGE", 2);
        assertEquals("READY", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void unknownUrlAnswersEmpty() {
        String url = base + "/unknown.mp3";
        // Queries of an unknown url answer the empty item's defaults and add no entry, so contains
        // stays false.
        assertEquals(CacheStatus.NONE, service.getStatus(url));
        assertFalse(service.contains(url));
        assertFalse(service.isCached(url));
        assertEquals("", service.getPath(url));
        assertEquals("", service.getLocalName(url));
        assertEquals(CacheStatus.NONE, service.getItem(url).status);
    }

    @Test
    public void downloadStoresEachServedFile() throws Exception {
        Intent first = download(base + "/a.mp3", false, 1);
        Intent second = download(base + "/b.mp3", false, 2);

        assertEquals(base + "/a.mp3", broadcasts.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(base + "/a.mp3", first.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(first.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        String firstPath = first.getStringExtra(EXTRA + "TO_PATH");
        String secondPath = second.getStringExtra(EXTRA + "TO_PATH");
        // Two downloads get separate local paths, and each file holds its url's path because the
        // server echoes it.
        assertNotEquals(firstPath, secondPath);
        assertEquals("/a.mp3", new String(Files.readAllBytes(new File(firstPath).toPath())));
        assertEquals("/b.mp3", new String(Files.readAllBytes(new File(secondPath).toPath())));
        assertTrue(service.isCached(base + "/a.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(base + "/b.mp3"));
    }

    @Test
    public void cachedUrlIsReportedUnlessOverwritten() throws Exception {
        String url = base + "/a.mp3";
        String path = download(url, false, 1).getStringExtra(EXTRA + "TO_PATH");

        // Without OVERWRITE a cached url is answered at once with ALREADY_IN_CACHE and the same
        // path, and no FileDownloader is started.
        send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus(url));
        assertNull(shadowOf(app).getNextStartedService());

        // With OVERWRITE the url is fetched again, giving the test's second DOWNLOADED.
        String again = download(url, true, 2).getStringExtra(EXTRA + "TO_PATH");
        assertEquals("/a.mp3", new String(Files.readAllBytes(new File(again).toPath())));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));
    }

    @Test
    public void refusedDownloadsEndInErrorOrStartNothing() throws Exception {
        String url = base + "/page.html";
        startDownload(url, false);
        // The server labels .html as text/html, and the test expects that to end in ERROR with
        // nothing cached.
        broadcasts.await(BROADCAST + "ERROR");
        assertEquals(CacheStatus.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));

        // An empty FROM_URI starts no service at all.
        send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", ""));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        String url = base + "/slow.mp3";
        startDownload(url, false);
        broadcasts.await(BROADCAST + "DOWNLOADING");
        // The /slow body is held back, so the download is still running here.
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(url));

        service.cancelDownload(url);
        // Delivers CANCEL to the same FileDownloader instance, whose onStartCommand sets its flag
        // while the server still holds the body.
        runNextService();
        // Releasing the body lets the blocked read return, so the copy loop sees the flag.
        release.countDown();
        broadcasts.await("com.teldelor.RaiApp.FileDownloader.broadcast.CANCELLED");
        broadcasts.await(BROADCAST + "STATUS_CHANGE", 3);

        assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
        // The path recorded for the url points at the partial file that was removed.
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheUrl() throws Exception {
        String url = base + "/a.mp3";
        String path = download(url, false, 1).getStringExtra(EXTRA + "TO_PATH");

        // deleting a local file needs no network
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        // The DELETED broadcast carries both the url and the removed file's path, and the url
        // stays known with status READY.
        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheStatus.READY, service.getStatus(url));

        // the file is already gone
        service.setCached(url, true);
        service.setStatus(url, CacheStatus.DOWNLOADED);
        // The asserts follow send directly, so the test expects the missing file to be settled
        // without waiting for a broadcast.
        send(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertFalse(service.isCached(url));
        assertEquals(CacheStatus.READY, service.getStatus(url));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        String one = base + "/one.mp3";
        service.setFilePath(one, "/cache/audio/one.mp3");
        service.setCached(one, true);
        service.setStatus(one, CacheStatus.READY);
        assertEquals("saved.dat", saveOrLoad("SAVE_CACHE", "saved.dat", "SAVED", 1).getStringExtra(EXTRA + "FILENAME"));
        // With no FILENAME the save is expected to use the default name, reported in the SAVED
        // broadcast.
        assertEquals("com.teldelor.RaiApp_cache.dat",
                saveOrLoad("SAVE_CACHE", null, "SAVED", 2).getStringExtra(EXTRA + "FILENAME"));

        service.setCached(one, false);
        service.setStatus(one, CacheStatus.ERROR);
        service.setFilePath(one, "/elsewhere.mp3");
        // These changes come after the save, so the load must undo them; two.mp3 was never saved.
        service.setStatus(base + "/two.mp3", CacheStatus.QUEUED);
        assertEquals("saved.dat", saveOrLoad("LOAD_CACHE", "saved.dat", "LOADED", 1).getStringExtra(EXTRA + "FILENAME"));

        assertEquals("/cache/audio/one.mp3", service.getPath(one));
        assertEquals(CacheStatus.READY, service.getStatus(one));
        assertTrue(service.isCached(one));
        // Loading replaces the map as a whole, so a url absent from the file is gone.
        assertFalse(service.contains(base + "/two.mp3"));
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception {
        saveOrLoad("LOAD_CACHE", "missing.dat", "ERROR", 1);
        // A missing file gives ERROR and no LOADED broadcast.
        assertEquals(0, broadcasts.of(BROADCAST + "LOADED").size());
    }

    @Test
    public void queuedLoadSavesTheLoadedCacheFirstAndStopWritesItBack() throws Exception {
        String one = base + "/one.mp3";
        String two = base + "/two.mp3";
        service.setStatus(one, CacheStatus.READY);
        saveOrLoad("SAVE_CACHE", "B.dat", "SAVED", 1);
        saveOrLoad("SAVE_CACHE", "A.dat", "SAVED", 2);
        // After this load, A.dat is the file the later steps save the current cache back to.
        saveOrLoad("LOAD_CACHE", "A.dat", "LOADED", 1);

        service.queueLoad("A.dat");
        // Queueing the file already loaded starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        service.setStatus(two, CacheStatus.QUEUED);
        service.queueLoad("B.dat");
        // Queueing B first starts a save of the current cache into A.dat, then a load of B.dat, in
        // that order.
        runNextService();
        assertEquals("A.dat", broadcasts.await(BROADCAST + "SAVED", 3).getStringExtra(EXTRA + "FILENAME"));
        runNextService();
        assertEquals("B.dat", broadcasts.await(BROADCAST + "LOADED", 2).getStringExtra(EXTRA + "FILENAME"));
        // two.mp3 was set after B.dat was written, so loading B drops it.
        assertFalse(service.contains(two));

        service.setStatus(one, CacheStatus.ERROR);
        // Stopping the service starts one more save, the fourth raw AudioCacheSaver SAVED, writing
        // the current cache back to B.dat.
        controller.destroy();
        runNextService();
        broadcasts.await("com.teldelor.RaiApp.AudioCacheSaver.broadcast.SAVED", 4);

        // a new service loads what the stopped one wrote back, and A's queued item
        service = Robolectric.buildService(AudioCacheService.class, action("START")).create().get();
        saveOrLoad("LOAD_CACHE", "B.dat", "LOADED", 3);
        // One's ERROR status was set after B was loaded, so it reached B.dat only through the save
        // on stop.
        assertEquals(CacheStatus.ERROR, service.getStatus(one));
        saveOrLoad("LOAD_CACHE", "A.dat", "LOADED", 4);
        // Two's QUEUED status reached A.dat through the save made when B was queued.
        assertEquals(CacheStatus.QUEUED, service.getStatus(two));
    }
}
