/*
 * Exercises the audio cache service and the file downloader under Robolectric, using the same
 * prefixed intents the app sends, while a local HttpServer serves the audio. setUp resets the
 * LocalBroadcastManager singleton, starts the server, registers a recorder for every cache and
 * downloader broadcast, and creates one AudioCacheService that each test drives through
 * onStartCommand. runStarted collects the services that work starts and runs them on the calling
 * thread, so downloads, saves and loads have finished before the assertions. Results are read back
 * from the recorded broadcasts, the service's item maps, the files on disk and the server's log of
 * Accept headers.
 */
package com.cyvodor.olamide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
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

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache service and the downloader, driven by the intents the app sends, against an HTTP
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix put before every action and extra name the tests send or read; the recorder's filter
     * is built from it too.
     */
    private static final String P = "com.example.player.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the recorder receives, in arrival order; last and statuses search it, and a
     * test clears it to ignore earlier ones.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Accept header of each request the server gets, added from the server's threads under a lock
     * on the list; a null entry would mean the header was absent.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    /**
     * Started intents for services that are neither the cache service nor an IntentService, such
     * as the autoplay intent; runStarted keeps them here and does not run them.
     */
    private final List<Intent> otherStarted = new ArrayList<>();
    /**
     * Body served for ordinary paths, filled from a fixed seed so every run compares the same
     * bytes.
     */
    private final byte[] song = new byte[50000];
    /**
     * slowStarted opens once /slow.mp3 has sent its first part; slowRelease holds back the rest
     * until a test or tearDown counts it down, or for at most 10 seconds.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager keeps one static instance, which would outlive this test's application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field set to null, getInstance builds a new manager bound to this test's
        // application.
        instance.set(null, null);
        new Random(7).nextBytes(song);
        // Port 0 lets the system pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (acceptHeaders) {
                acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            }
            // Chooses the body by path: /slow.mp3 gets 3 MiB of zeros, /page.mp3 a small HTML page
            // labelled text/html, and every other path the random song.
            byte[] body = path.equals("/slow.mp3") ? new byte[3 * 1024 * 1024] : path.equals("/page.mp3") ? "<html></html>".getBytes() : song;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /missing.mp3 answers 404 with length -1, which tells HttpServer there is no body, so
            // nothing is written for it below.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, path.equals("/missing.mp3") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.mp3")) {
                    // Sends 2500 KiB of the 3 MiB (2,560,000 of 3,145,728 bytes) and then blocks,
                    // so the client is mid-download when a cancel arrives; the remaining 585,728
                    // bytes follow on release.
                    out.write(body, 0, 2500 * 1024);
                    out.flush();
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(body, 2500 * 1024, body.length - 2500 * 1024);
                } else if (!path.equals("/missing.mp3")) {
                    out.write(body);
                }
            } catch (Exception ignored) {
                // The client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Covers every broadcast action of the cache service and the downloader, so the recorder
        // sees all of them.
        for (String action : new String[]{"AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.STATUS_CHANGE", "FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction(P + action);
        }
        // An intent matches a filter only if the filter has each of the intent's categories, so
        // broadcasts sent with the default category still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // create() runs only onCreate; the tests then call onStartCommand on this instance
        // directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        // Releases a /slow.mp3 handler that may still be waiting, so its server thread is not left
        // blocked when the server stops.
        slowRelease.countDown();
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Unregisters every cache name the tests use, because the registry is reached through
        // static methods and its entries would otherwise reach the next test.
        for (String name : new String[]{"test_cache.dat", "audio_cache.dat", "Audio375795_cache.dat", "a.dat", "b.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    /** Runs the services the app started, each IntentService intent on a new instance, until none is left. */
    private void runStarted() throws Exception {
        // Loops until the shadow application has no started service left; work run inside the loop
        // may start more services, and the next pass picks them up.
        for (Intent intent; (intent = nextStarted()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioCacheService.class) {
                // The cache service's own intents go to the existing instance, so its state
                // carries over instead of starting from a fresh service.
                cache.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // Each IntentService intent gets a newly built instance, and its onHandleIntent
                // runs on this thread, so the work has finished when the call returns.
                handle(Robolectric.buildService(type, intent).create().get(), intent);
            } else {
                otherStarted.add(intent);
            }
        }
    }

    private Intent nextStarted() {
        // Idles the main looper first, so that posted work, which may itself start services, runs
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private static void handle(Service service, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is reached by reflection; getDeclaredMethod finds it
        // only if the runtime class itself declares it, not a superclass.
        Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
    }

    private static Intent request(String action, String uri) {
        // Builds a cache action intent that carries the URI in the FROM_URI extra.
        return new Intent(P + action).putExtra(P + "extra.FROM_URI", uri);
    }

    private Intent last(String action) {
        // Delivers pending local broadcasts before searching, then returns the newest matching
        // broadcast, or null if there is none.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** The states the item went through, from the STATUS_CHANGE broadcasts (one per change of the record). */
    private List<String> statuses(String uri) {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(P + "extra.STATUS");
            // Keeps STATUS_CHANGE broadcasts for this URI and drops a status equal to the previous
            // one, so QUEUED, QUEUED, DOWNLOADING becomes QUEUED, DOWNLOADING.
            if (intent.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))
                    && (result.isEmpty() || !result.get(result.size() - 1).equals(status))) {
                result.add(status);
            }
        }
        return result;
    }

    /** Waits for work the app does on background threads (FileDeleter). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the looper between checks;
        // the final assert fails the test on a timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadCachesTheFileThenAnswersAlreadyInCacheAndDeleteRemovesIt() throws Exception {
        String uri = base + "/music/song.mp3";
        Intent play = new Intent("com.cyvodor.olamide.audio.action.PLAY", null, app, AudioService.class);
        // Asks for autoplay with a PendingIntent for AudioService's PLAY action; the test expects
        // that intent to end up in otherStarted once the download is done.
        cache.onStartCommand(request("AudioCache.action.DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        runStarted();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(List.of(play.getAction()), List.of(otherStarted.get(0).getAction()));
        assertTrue(cache.isCached(uri));
        // The item must pass through QUEUED, then DOWNLOADING, then DOWNLOADED, with repeats
        // collapsed.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        String path = cache.getCachePath(uri);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(List.of("audio/*"), acceptHeaders);

        // A second DOWNLOAD of a cached URI answers ALREADY_IN_CACHE with the same path, starts no
        // service, makes no request and leaves the foreground.
        cache.onStartCommand(request("AudioCache.action.DOWNLOAD", uri), 0, 2);
        assertEquals(path, (last("AudioCache.broadcast.ALREADY_IN_CACHE")).getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, acceptHeaders.size());
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.onStartCommand(request("AudioCache.action.DELETE", uri), 0, 3);
        // Deletion finishes on a background thread, so the test polls for DELETED before it checks
        // the file.
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // The item stays in the map after deletion, back in the READY state.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void aDeleteFinishingAfterTheCurrentFileChangedUpdatesItsOwnMap() throws Exception {
        String uri = base + "/song.mp3";
        cache.setCurrentFile("b.dat", false);
        runStarted();
        cache.onStartCommand(request("AudioCache.action.DOWNLOAD", uri), 0, 1);
        runStarted();
        String path = cache.getCachePath(uri);
        // The delete is issued while b.dat is current, and the current file switches to a.dat
        // before it completes; the result must land in b.dat's map, and the new current map must
        // not gain the item.
        cache.onStartCommand(request("AudioCache.action.DELETE", uri), 0, 2);
        cache.setCurrentFile("a.dat", false);
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(AudioCacheService.getCache("b.dat").isCached(uri));
        assertFalse(cache.hasItem(uri));
    }

    @Test
    public void saveCacheThenLoadingItInANewServiceRestoresTheItem() throws Exception {
        String name = "test_cache.dat";
        String uri = base + "/song.mp3";
        cache.setCurrentFile(name, false);
        runStarted();
        cache.onStartCommand(request("AudioCache.action.DOWNLOAD", uri), 0, 1);
        runStarted();
        // Clears the earlier broadcasts, so the SAVED found below belongs to this save.
        broadcasts.clear();
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", name), 0, 2);
        runStarted();
        assertEquals(name, last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        String path = cache.getCachePath(uri);
        // Destroys the service and unregisters the name, so the new service must read the map back
        // from disk instead of reusing the registered one.
        controller.destroy();
        AudioCacheService.registerCache(name, null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.setCurrentFile(name, false);
        runStarted();
        assertEquals(name, last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(path, cache.getCachePath(uri));
        // A LOAD_CACHE with no FILENAME starts AudioCacheLoader with the current file name.
        cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
        Intent load = nextStarted();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals(name, load.getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void aChangeMadeWhileASaveIsUnderwayIsWrittenByTheNextChangesOnlySave() throws Exception {
        String uri = base + "/song.mp3";
        cache.setCurrentFile("a.dat", false);
        runStarted();
        // Changes the item, so the first only-if-changed save has something to write.
        cache.setItemStatus(uri, CacheItem.CacheState.QUEUED);
        Intent saveIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        cache.onStartCommand(saveIfChanged, 0, 1);
        Intent save = nextStarted();
        // The saver runs directly here; its SAVED broadcast waits in the looper queue until the
        // looper is next idled.
        handle(Robolectric.buildService(AudioCacheSaver.class, save).create().get(), save);
        Thread.sleep(5);
        // The file is written; its SAVED has not reached the service yet.
        cache.setItemStatus(uri, CacheItem.CacheState.ERROR);
        Thread.sleep(5);
        // last idles the looper, so SAVED is delivered only after the ERROR change; the next
        // only-if-changed save must still write the file, and the map read back from a.dat must
        // show ERROR.
        assertNotNull(last("AudioCache.broadcast.SAVED"));
        cache.onStartCommand(saveIfChanged, 0, 2);
        runStarted();
        assertEquals(CacheItem.CacheState.ERROR, AudioCacheLoader.readMap(app.getFileStreamPath("a.dat")).getState(uri));
    }

    @Test
    public void loadCacheOfAnotherFileRegistersItAndLoadsItAgainWhenAskedAgain() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFilename(uri, "song.mp3");
        cache.setCurrentFile("a.dat", false);
        runStarted();
        // Writes b.dat twice, first uncached and then cached, and loads it each time; the second
        // load must replace the registered map, not keep the first one.
        for (boolean cached : new boolean[]{false, true}) {
            saved.setCached(uri, cached);
            AudioCacheSaver.writeMap(app.getFileStreamPath("b.dat"), saved);
            cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "b.dat"), 0, 1);
            runStarted();
            assertEquals(cached, AudioCacheService.getCache("b.dat").isCached(uri));
        }
        // Loading b.dat leaves the item out of the current a.dat map.
        assertFalse(cache.hasItem(uri));
    }

    @Test
    public void theScreensOwnCacheFileIsMergedIntoTheCurrentMapAndDeleted() throws Exception {
        String uri = base + "/old.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename(uri, "old.mp3");
        old.setCached(uri, true);
        old.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        File oldFile = app.getFileStreamPath("Audio375795_cache.dat");
        AudioCacheSaver.writeMap(oldFile, old);
        cache.setCurrentFile("audio_cache.dat", false);
        runStarted();
        // As Audio375795 sends it once bound
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "Audio375795_cache.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        runStarted();
        assertTrue(cache.isCached(uri));
        // The merged item's path is resolved against the current cache's directory, using the
        // filename saved in the old map.
        assertEquals(new File(cache.currentCache.getDirectory(), "old.mp3").getPath(), cache.getCachePath(uri));
        // The merged items go into the registered current map, and the old name is left neither
        // registered nor findable.
        assertTrue(AudioCacheService.getCache("audio_cache.dat") == cache.currentCache);
        assertNull(AudioCacheService.getCache("Audio375795_cache.dat"));
        assertTrue(AudioCacheService.isNotFound(cache, "Audio375795_cache.dat"));
        // The old file is deleted off the main thread, so the test polls for its removal.
        await(() -> !oldFile.exists());
    }

    @Test
    public void aDownloadFinishingAfterTheCurrentFileChangedIsWrittenToItsOwnCacheFile() throws Exception {
        String uri = base + "/song.mp3";
        cache.setCurrentFile("b.dat", false);
        runStarted();
        cache.onStartCommand(request("AudioCache.action.DOWNLOAD", uri), 0, 1);
        // Takes the downloader's start intent before it runs, switches the current file to a.dat,
        // and only then runs the download, which must update b.dat's map and file.
        Intent download = nextStarted();
        cache.setCurrentFile("a.dat", false);
        handle(Robolectric.buildService(FileDownloader.class, download).create().get(), download);
        runStarted();
        assertFalse(cache.hasItem(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCache("b.dat").getState(uri));
        AudioCacheMap saved = AudioCacheLoader.readMap(app.getFileStreamPath("b.dat"));
        assertTrue(saved.isCached(uri));
        assertEquals(saved.getPath(uri), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
        // After the download, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrAnHttpFailureGivesTheDownloadersError() throws Exception {
        for (String file : new String[]{"/page.mp3", "/missing.mp3"}) {
            String uri = base + file;
            cache.onStartCommand(request("AudioCache.action.DOWNLOAD", uri), 0, 1);
            runStarted();
            Intent error = last("FileDownloader.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FROM_URI"));
            // The ERROR message names the cause: text/html for the HTML page, and 404 for the
            // missing file.
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(file.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
            // No partial file is left at the cache path.
            assertFalse(new File(cache.getCachePath(uri)).exists());
        }
        assertNull(last("FileDownloader.broadcast.DOWNLOADED"));
    }

    @Test
    public void cancelForTheCurrentUriStopsTheDownloadWithCancelled() throws Exception {
        String uri = base + "/slow.mp3";
        cache.onStartCommand(request("AudioCache.action.DOWNLOAD", uri), 0, 1);
        Intent download = nextStarted();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // The downloader runs on its own thread, so this thread can send CANCEL while the response
        // is paused.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // As Audio375795's track menu sends it
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", cache.currentName);
        // The cancel is sent while the body is held; the release then lets the read end, and the
        // join and sleep give the CANCELLED broadcast time to be posted before the looper is
        // idled.
        downloader.onStartCommand(cancel, 0, 2);
        slowRelease.countDown();
        worker.join(10000);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, last("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertNull(last("FileDownloader.broadcast.DOWNLOADED"));
        assertNull(last("FileDownloader.broadcast.ERROR"));
        assertFalse(new File(cache.getCachePath(uri)).exists());
    }

    @Test
    public void theDownloaderRefusesMissingParametersAndKeepsAnExistingFileWithoutOverwrite() throws Exception {
        String uri = base + "/song.mp3";
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Without TO_PATH, the downloader broadcasts ERROR with the invalid-parameters string.
        downloader.onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", uri));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                (last("FileDownloader.broadcast.ERROR")).getStringExtra(P + "extra.ERROR_MESSAGE"));
        File existing = new File(app.getFilesDir(), "kept.mp3");
        Files.write(existing.toPath(), "old".getBytes());
        Intent request = new Intent().putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", existing.getPath());
        // With OVERWRITE false and an existing target, it broadcasts DOWNLOADED with the absolute
        // path, leaves the file untouched and makes no HTTP request.
        downloader.onHandleIntent(new Intent(request).putExtra(P + "extra.OVERWRITE", false));
        assertEquals(existing.getAbsolutePath(), (last("FileDownloader.broadcast.DOWNLOADED")).getStringExtra(P + "extra.TO_PATH"));
        assertEquals("old", new String(Files.readAllBytes(existing.toPath())));
        assertTrue(acceptHeaders.isEmpty());
        // Without the OVERWRITE extra, the existing file is replaced by the song.
        downloader.onHandleIntent(request);
        assertArrayEquals(song, Files.readAllBytes(existing.toPath()));
        assertNotNull((last("FileDownloader.broadcast.DOWNLOADING")));
        // A folder as TO_PATH: the file in it is named from the URI.
        File folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        downloader.onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", folder.getPath()));
        // The file inside the folder takes the last segment of the URI path, song.mp3.
        assertEquals(new File(folder, "song.mp3").getAbsolutePath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // A cancel with no extras at all cancels the current download.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        // The CANCELLED broadcast carries the URI of the last download this instance handled.
        assertEquals(uri, last("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
    }

}
