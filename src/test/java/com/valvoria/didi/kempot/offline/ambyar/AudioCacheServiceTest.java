/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that is started for each
 * test. The server answers each path with text built from the path and the edition field: a 404
 * for /missing/, text/html for /html/ and audio/mpeg otherwise. For /slow/ paths it holds back a
 * second copy of the body until the resume latch opens. Tests reach the service through start
 * intents built by action or through its binder. Host then collects broadcasts, takes queued
 * service starts and runs them, and idles or waits, and the tests check statuses, broadcasts,
 * cache files and saved cache-map files.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, extra and broadcast names are all this prefix plus a suffix, for example EXTRA +
     * "FROM_URI".
     */
    private static final String PKG = "com.valvoria.didi.kempot.offline.ambyar.";
    private static final String EXTRA = PKG + "extra.";
    /**
     * Broadcasts the service sends are this prefix plus a name, such as SENT + "DOWNLOADED".
     */
    private static final String SENT = PKG + "AudioCache.broadcast.";
    private HttpServer server;
    /**
     * Each path is served as its own bytes; changing this changes them all.
     */
    private volatile String edition = "";
    /**
     * Paths under /slow/ send one chunk and wait for this before the rest.
     */
    private final CountDownLatch resume = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Port 0 lets the system pick a free port, which url reads back, so tests never depend on
        // a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/missing/")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // The content type decides the outcome in httpErrorAndHtmlAnswerEndInError, where
                // an html answer must end in an error.
                exchange.getResponseHeaders().set("Content-Type",
                        path.startsWith("/html/") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A length of 0 makes the response chunked with no declared size, so /slow/ paths
                // can send their body in two parts.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body(path).getBytes());
                    if (path.startsWith("/slow/")) {
                        out.flush();
                        // Waits at most ten seconds; tearDown also counts the latch down, so a
                        // test that never resumes does not leave the handler blocked.
                        resume.await(10, TimeUnit.SECONDS);
                        // A slow path that finishes therefore holds its body text twice.
                        out.write(body(path).getBytes());
                    }
                } catch (InterruptedException e) {
                    // handle may only throw IOException, so an interrupt is wrapped in one.
                    throw new IOException(e);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Frees any handler blocked on the latch before the server stops with no delay.
        resume.countDown();
        server.stop(0);
    }

    private String body(String path) {
        // Reads edition on each call: for example, after edition becomes " again", /c16.mp3 yields
        // "not really an mp3: /c16.mp3 again", so tests compare against the current edition.
        return "not really an mp3: " + path + edition;
    }

    private static String read(String path) throws IOException {
        // Decodes with the default charset, matching getBytes on the server side, so file contents
        // compare equal to body.
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A null uri is used for the cache-file actions, which take a FILENAME extra instead.
     */
    private static Intent action(String name, String uri) {
        return new Intent(Host.app(), AudioCacheService.class).setAction(PKG + "AudioCache.action." + name)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * The cast is unchecked because onBind returns a plain IBinder.
     */
    @SuppressWarnings("unchecked")
    private static AudioCacheService bound(ServiceController<AudioCacheService> controller) {
        // Gets the service instance from its binder, so a test can call its methods directly
        // instead of sending intents.
        return ((AudioCacheBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(Host.app(), AudioCacheService.class))).getService();
    }

    private static AudioCacheService bound() {
        // Created but never started, so only direct calls and the starts they queue drive it.
        return bound(Robolectric.buildService(AudioCacheService.class).create());
    }

    /**
     * Starts a DOWNLOAD with autoplay through an intent, then sends the same intent again once the
     * track is cached.
     */
    @Test
    public void downloadActionFetchesTrackAutoplaysAndIsThenAlreadyInCache() throws Exception {
        List<Intent> downloading = Host.listen(SENT + "DOWNLOADING");
        List<Intent> downloaded = Host.listen(SENT + "DOWNLOADED");
        List<Intent> already = Host.listen(SENT + "ALREADY_IN_CACHE");
        String uri = url("/c1.mp3");
        Intent download = action("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(Host.app(), 0, new Intent("c1.autoplay"), PendingIntent.FLAG_IMMUTABLE));
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, download).create().startCommand(0, 1);
        // Runs the queued downloader start to completion before anything is checked.
        Host.runStartedServices();

        AudioCacheService service = controller.get();
        assertEquals(1, downloading.size());
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(service.isCached(uri));
        assertTrue(service.hasCacheEntry(uri));
        assertEquals(service.getCachePath(uri), downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(body("/c1.mp3"), read(service.getCachePath(uri)));
        // The autoplay PendingIntent was sent and shows up as a broadcast carrying its own action.
        assertEquals("c1.autoplay", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());

        controller.withIntent(download).startCommand(0, 2);
        // A track already cached starts no downloader; the service only broadcasts
        // ALREADY_IN_CACHE and leaves the foreground.
        assertNull(Host.nextStartedService());
        assertEquals(uri, already.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Two URIs that end in the same file name must not share one cache file.
     */
    @Test
    public void tracksOfOneFileNameGetFilesOfTheirOwn() throws Exception {
        AudioCacheService service = bound();
        String first = url("/album-a/c15.mp3");
        String second = url("/album-b/c15.mp3");
        service.enqueueDownload(first);
        Host.runStartedServices();
        service.enqueueDownload(second);
        Host.runStartedServices();

        // The cache file keeps the URI's file name, while the differing contents prove that the
        // second download did not overwrite the first.
        assertTrue(service.getCachePath(first).endsWith("c15.mp3"));
        assertEquals(body("/album-a/c15.mp3"), read(service.getCachePath(first)));
        assertEquals(body("/album-b/c15.mp3"), read(service.getCachePath(second)));
    }

    @Test
    public void overwriteFetchesCachedTrackAgain() throws Exception {
        AudioCacheService service = bound();
        String uri = url("/c16.mp3");
        // The first download fills the cache before edition changes what the server sends.
        service.download(uri, false, false, null);
        Host.runStartedServices();
        edition = " again";

        assertTrue(service.download(uri, true, false, null));
        Host.runStartedServices();
        // body is computed with the new edition, so equal content proves that the cached file was
        // fetched again.
        assertEquals(body("/c16.mp3"), read(service.getCachePath(uri)));
    }

    /**
     * Downloads made before any cache file is set must survive setting it, and a pending download
     * must still finish afterwards.
     */
    @Test
    public void firstCacheFileKeepsEntriesAndDownloadsMadeBeforeIt() throws Exception {
        List<Intent> downloaded = Host.listen(SENT + "DOWNLOADED");
        AudioCacheService service = bound();
        String done = url("/c17a.mp3");
        String pending = url("/c17b.mp3");
        service.enqueueDownload(done);
        Host.runStartedServices();
        service.enqueueDownload(pending);
        // Takes the second downloader start off the queue, so it runs only after the first cache
        // file is set.
        Intent request = Host.nextStartedService();
        // A pending download keeps the service in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());

        service.setCurrentFile("c17.cache");
        Host.runStartedServices();
        assertTrue(service.getCacheItem(done).downloaded);
        Host.run(request);
        assertEquals(pending, downloaded.get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(pending).status);
        // With no downloads left, the foreground ends.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Cancels a download halfway through, with the slow server holding back the rest of the body.
     */
    @Test
    public void cancelWhileDownloadingEndsCancelledAndSavesWhenNoDownloadIsLeft() throws Exception {
        AudioCacheService service = bound();
        List<Intent> saved = Host.listen(SENT + "SAVED");
        service.setCurrentFile("c2.cache");
        Host.runStartedServices();
        String uri = url("/slow/c2.mp3");
        service.enqueueDownload(uri);
        final Intent request = Host.nextStartedService();
        // Builds the downloader from the same request, so its worker method can run on a thread
        // that the test controls.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The worker step, on a thread of its own (Host.handle idles the main looper, which only
        // the main thread may do).
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.onHandleIntent(request);
            }
        });
        worker.start();
        final File partial = new File(service.getPartialPath(uri));
        // Waits until the first chunk has arrived and the status is DOWNLOADING, meaning the
        // server is blocked on the latch.
        Host.waitFor(() -> partial.exists()
                && service.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);

        service.cancelDownload(uri);
        Intent cancel = Host.nextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        // Delivers the cancel to the same downloader while its worker is still blocked.
        downloader.onStartCommand(cancel, 0, 2);
        // Releases the server, so the worker's read returns and the worker can act on the cancel.
        resume.countDown();
        Host.waitFor(() -> service.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);

        // A cancel leaves neither the partial file nor a final cache file behind.
        assertFalse(partial.exists());
        assertFalse(new File(service.getCachePath(uri)).exists());
        // The count is back at zero: the foreground ends and the map is saved.
        assertTrue(shadowOf(service).isForegroundStopped());
        Host.runStartedServices();
        assertEquals("c2.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    /**
     * The DELETE action removes the file, but the item stays known with status READY and no longer
     * counts as a cache entry.
     */
    @Test
    public void deleteActionDeletesFileAndMakesItemReady() throws Exception {
        List<Intent> deleted = Host.listen(SENT + "DELETED");
        String uri = url("/c3.mp3");
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, action("DOWNLOAD", uri)).create().startCommand(0, 1);
        Host.runStartedServices();
        AudioCacheService service = controller.get();
        File file = new File(service.getCachePath(uri));
        assertTrue(file.exists());

        controller.withIntent(action("DELETE", uri)).startCommand(0, 2);
        // The DELETED broadcast arrives off the test thread, so the test waits for it.
        Host.waitFor(() -> deleted.size() == 1);
        assertEquals(uri, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
        assertFalse(service.hasCacheEntry(uri));
    }

    /**
     * A SAVE_CACHE start with ONLY_IF_CHANGED writes the file after a change and does nothing when
     * a second start follows with no change in between.
     */
    @Test
    public void cacheFileIsSavedOnlyIfChangedAndLoadedBack() throws Exception {
        List<Intent> saved = Host.listen(SENT + "SAVED");
        List<Intent> loaded = Host.listen(SENT + "LOADED");
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                action("SAVE_CACHE", null).putExtra(EXTRA + "ONLY_IF_CHANGED", true)).create();
        AudioCacheService service = bound(controller);
        service.setCurrentFile("c4.cache");
        Host.runStartedServices();
        service.setItemSizeAndStatus("c4", 5, CacheItem.CacheStatus.DOWNLOADED);
        controller.startCommand(0, 1);
        Host.runStartedServices();
        assertEquals("c4.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(Host.app().getFileStreamPath("c4.cache").exists());
        // Nothing changed since the last save, so no saving start is queued.
        controller.startCommand(0, 2);
        assertNull(Host.nextStartedService());

        // A later run of the app knows the file only from disk.
        controller.destroy();
        AudioCacheService.registerCache("c4.cache", null);
        AudioCacheService later = bound();
        later.setCurrentFile("c4.cache");
        Host.runStartedServices();
        assertEquals("c4.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        // Size 5 and status DOWNLOADED survive the round trip through the file.
        assertEquals(5, later.getCacheItem("c4").size);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, later.getCacheItem("c4").status);
    }

    /**
     * LOAD_CACHE for a file other than the current one starts a loader on every request, including
     * a repeated one.
     */
    @Test
    public void cacheFileOtherThanCurrentCanBeLoadedAgain() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                action("LOAD_CACHE", null).putExtra(EXTRA + "FILENAME", "c8.cache")).create();
        AudioCacheService service = bound(controller);
        service.setCurrentFile("c8.cache");
        Host.runStartedServices();
        service.setItemSize("c8", 8);
        // Switching files leaves c8.cache on disk with the size 8 entry.
        service.setCurrentFile("c8other.cache");
        Host.runStartedServices();

        controller.startCommand(0, 1);
        Host.runStartedServices();
        controller.startCommand(0, 2);
        Intent again = Host.nextStartedService();
        // The second request still starts AudioCacheLoader rather than being skipped.
        assertEquals(AudioCacheLoader.class.getName(), again.getComponent().getClassName());
    }

    /**
     * Merging an old cache file copies its entries into the current map, then deletes the old
     * file.
     */
    @Test
    public void mergeAndDeleteFoldsOtherCacheFileIntoCurrentOne() throws Exception {
        List<Intent> loaded = Host.listen(SENT + "LOADED");
        AudioCacheService service = bound();
        service.setCurrentFile("c5old.cache");
        Host.runStartedServices();
        service.setItemSize("c5", 7);
        service.setCurrentFile("c5new.cache");
        Host.runStartedServices();
        File old = Host.app().getFileStreamPath("c5old.cache");
        assertTrue(old.exists());
        // Right after the switch, the item exists only in the old file.
        assertFalse(service.isCached("c5"));

        service.mergeAndDelete("c5old.cache");
        Host.runStartedServices();
        // The old file is deleted off the test thread, so the test waits for it to disappear.
        Host.waitFor(() -> !old.exists());
        assertEquals("c5old.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(7, service.getCacheItem("c5").size);
    }

    /**
     * A download queued while c6a.cache is current finishes after the switch to c6b.cache and is
     * recorded in c6a.cache, not in the current map.
     */
    @Test
    public void downloadOfAnotherCacheFileIsWrittenBackToIt() throws Exception {
        List<Intent> downloaded = Host.listen(SENT + "DOWNLOADED");
        AudioCacheService service = bound();
        service.setCurrentFile("c6a.cache");
        Host.runStartedServices();
        String uri = url("/c6.mp3");
        service.enqueueDownload(uri);
        // The switch happens before the queued download runs, so the download completes under the
        // new current file.
        service.setCurrentFile("c6b.cache");
        Host.runStartedServices();

        assertEquals(1, downloaded.size());
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isCached(uri));
        // Reads the old cache file straight from disk to check the entry that was written back to
        // it.
        AudioCacheMap written = AudioCacheMap.readFile(Host.app(), "c6a.cache");
        assertTrue(written.isDownloaded(uri));
        assertTrue(new File(written.getPath(uri)).exists());
    }

    /**
     * Only status changes are broadcast: setItemSize and setItemFlag leave the count at two.
     */
    @Test
    public void boundCallerSetsItemsAndEachStatusChangeIsBroadcast() throws Exception {
        List<Intent> changes = Host.listen(SENT + "STATUS_CHANGE");
        AudioCacheService service = bound();
        service.setItemStatus("c7", CacheItem.CacheStatus.QUEUED);
        service.setItemSizeAndStatus("c7", 42, CacheItem.CacheStatus.DOWNLOADING);
        service.setItemSize("c7", 43);
        service.setItemFlag("c7", true);
        // Lets the posted broadcasts reach the listeners before they are counted.
        Host.idle();

        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("c7", changes.get(1).getStringExtra(EXTRA + "FILE"));
        CacheItem item = service.getCacheItem("c7");
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, item.status);
        assertEquals(43, item.size);
        assertTrue(service.isCached("c7"));
        assertTrue(service.hasCacheEntry("c7"));
        assertFalse(service.isCached("c7 other"));
        // The cache directory is the app's cache directory plus "audio".
        assertEquals(new File(Host.app().getCacheDir(), "audio").getPath(), service.getCacheDirectory());
    }

    @Test
    public void downloadWithoutNetworkIsRefused() throws Exception {
        AudioCacheService service = bound();
        // With no active network info, NetworkUtils.isAvailable returns false.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // download returns false, starts nothing and drops the foreground.
        assertFalse(service.download(url("/c9.mp3"), false, false, null));
        assertNull(Host.nextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A 404 and an html answer both end in ERROR, with broadcasts in the order the downloads were
     * queued.
     */
    @Test
    public void httpErrorAndHtmlAnswerEndInError() throws Exception {
        List<Intent> errors = Host.listen(SENT + "ERROR");
        AudioCacheService service = bound();
        String missing = url("/missing/c10a.mp3");
        String html = url("/html/c10b.mp3");
        service.enqueueDownload(missing);
        service.enqueueDownload(html);
        Host.runStartedServices();

        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(missing).status);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(html).status);
        assertEquals(missing, errors.get(0).getStringExtra(EXTRA + "FILE"));
        // The error message names the HTTP status or the content type that was refused.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(html, errors.get(1).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // A refused html answer leaves no entry and neither a cache file nor a partial file.
        assertFalse(service.hasCacheEntry(html));
        assertFalse(new File(service.getCachePath(html)).exists());
        assertFalse(new File(service.getPartialPath(html)).exists());
    }

    @Test
    public void deleteOfFileAlreadyGoneMakesItemReadyWithoutBroadcast() throws Exception {
        List<Intent> deleted = Host.listen(SENT + "DELETED");
        AudioCacheService service = bound();
        String uri = url("/c11.mp3");
        service.enqueueDownload(uri);
        Host.runStartedServices();
        // Removes the cached file behind the service's back.
        assertTrue(new File(service.getCachePath(uri)).delete());

        // deleteCache still returns true for a file that is gone, but sends no DELETED broadcast.
        assertTrue(service.deleteCache(uri));
        Host.idle();
        assertTrue(deleted.isEmpty());
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
        assertFalse(service.hasCacheEntry(uri));
    }

    /**
     * Loading a cache file that does not exist sends exactly one ERROR broadcast and no LOADED
     * broadcast.
     */
    @Test
    public void loadOfMissingCacheFileBroadcastsError() throws Exception {
        List<Intent> errors = Host.listen(SENT + "ERROR");
        List<Intent> loaded = Host.listen(SENT + "LOADED");
        Robolectric.buildService(AudioCacheService.class,
                action("LOAD_CACHE", null).putExtra(EXTRA + "FILENAME", "c12.cache")).create().startCommand(0, 1);
        Host.runStartedServices();
        assertEquals(1, errors.size());
        assertTrue(loaded.isEmpty());
    }

    /**
     * Once a merge has found the file missing, a second merge of the same name starts no loader.
     */
    @Test
    public void mergeOfMissingFileIsNotTriedAgain() throws Exception {
        AudioCacheService service = bound();
        service.mergeAndDelete("c13.cache");
        Intent load = Host.nextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        Host.run(load);

        service.mergeAndDelete("c13.cache");
        assertNull(Host.nextStartedService());
    }

    /**
     * Going past capacity evicts the oldest entry, deletes its file and broadcasts DELETED.
     */
    @Test
    public void pastCapacityOldestEntryAndItsFileAreDeleted() throws Exception {
        List<Intent> deleted = Host.listen(SENT + "DELETED");
        AudioCacheService service = bound();
        String first = url("/c14.mp3");
        service.enqueueDownload(first);
        Host.runStartedServices();
        File file = new File(service.getCachePath(first));
        assertTrue(file.exists());

        // Adds defaultCacheSize more entries with sizes 0, 1, 2 and so on; with the first entry,
        // the map holds one more than that count.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemSize("c14 " + i, i);
        }
        Host.idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(first));
        assertEquals(first, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
