/*
 * Robolectric tests of the audio cache service and the worker services it starts, run against a
 * local HTTP server whose response bodies depend on the request path. setUp starts the server,
 * creates the service and takes it from its binder, and registers a receiver that records each
 * broadcast of interest in got, in arrival order. Work the service hands off appears as
 * started-service intents, which each test runs one at a time with runNext. The main looper is
 * idled after each step so local broadcasts arrive before the assertions. The slow path and the
 * two latches let one test cancel a download halfway through.
 */
package com.Telnovio.inc.galau;

import static com.Telnovio.inc.galau.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Drives AudioCacheService by intents and its binder, doing the host's part:
// each service it asks for is built and handed the intent it sent.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the extra names, of AudioCache actions and broadcasts, and of FileDownloader
     * broadcasts.
     */
    private static final String X = "com.Telnovio.inc.galau.extra.";
    private static final String AC = "com.Telnovio.inc.galau.AudioCache.";
    private static final String FD = "com.Telnovio.inc.galau.FileDownloader.broadcast.";
    /**
     * A URL that the tests only record in caches and never fetch.
     */
    private static final String K = "http://host/k.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the recorder receives, in order, kept across all steps of one test.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Counted down by the server once it has sent the first half of /slow.mp3.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Lets the server send the second half of /slow.mp3; tearDown also counts it down, so a server
     * thread still waiting does not sit out its 5-second timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;
    /**
     * Overwritten at each PROGRESS, so after a run it holds the notification as of the last
     * progress report.
     */
    private Notification progress;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
            // Only PROGRESS takes a snapshot; getNotification returns what is posted under that id
            // at this moment.
            if (intent.getAction().equals(FD + "PROGRESS")) {
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progress = shadowOf(nm).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Makes StorageUtils.isStorageWritable return true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so their work is done when the call that
        // starts them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // create() runs onCreate, so the service's own receivers are in place before the recorder.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder's service is the very instance the controller created, so binder calls and
        // intents sent with start reach the same object.
        svc = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();

        // Registered after the service's receivers, so it sees the notification of each PROGRESS.
        IntentFilter filter = new IntentFilter(FD + "PROGRESS");
        filter.addAction(FD + "CANCELLED");
        filter.addAction(FD + "ERROR");
        // Each suffix becomes a separate AudioCache broadcast action.
        for (String a : "DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED ERROR STATUS_CHANGE".split(" ")) {
            filter.addAction(AC + "broadcast." + a);
        }
        // An intent that carries the default category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is one for all tests: take this test's receivers off it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The service is destroyed before the server stops, and the latch is released before
        // server.stop(0), which closes at once without a grace period.
        controller.destroy();
        release.countDown();
        server.stop(0);
    }

    /**
     * Repeats the path 400 times, so each URL has its own content; for example "/a.mp3" gives 6 ×
     * 400 = 2400 bytes.
     */
    static byte[] body(String path) {
        return String.join("", Collections.nCopies(400, path)).getBytes();
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = body(path);
        // A .html path is answered as text/html, which a test expects the downloader to reject
        // with a message naming that type.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        if (path.startsWith("/missing")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else if (path.equals("/slow.mp3")) {
            // Half the file, then the rest once the test lets it go.
            exchange.sendResponseHeaders(200, 2 * body.length);
            // The declared length is twice the body, so the client keeps reading while the server
            // waits on the latch.
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
            sent.countDown();
            try {
                // An IOException while writing the second half means the client has closed the
                // connection.
                release.await(5, TimeUnit.SECONDS);
                out.write(body);
            } catch (Exception e) {
                // the client has gone
            }
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which is where local broadcasts are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The host's part: builds the next service asked for and hands it the intent.
    private Intent runNext() throws Exception {
        // Takes the oldest intent not yet run from the list of services the app has started.
        return run(shadowOf(app).getNextStartedService());
    }

    private Intent run(Intent intent) throws Exception {
        Class<? extends android.app.Service> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
        // getDeclaredMethod finds only methods declared by that class itself, so each service run
        // here must declare onHandleIntent; setAccessible allows the call even if it is protected.
        Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The service is built with the intent and created, so onCreate runs before the intent is
        // handled on this thread.
        handle.invoke(Robolectric.buildService(cls, intent).create().get(), intent);
        idle();
        // The intent is returned so a caller can check which service class ran.
        return intent;
    }

    /**
     * Keeps arrival order, so index 0 is the first broadcast of that action.
     */
    private List<Intent> got(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().equals(action)) list.add(intent);
        }
        return list;
    }

    private void start(Intent intent) {
        // Sends the intent to the service under test with flags 0 and start id 1, then idles so
        // its broadcasts arrive.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    /**
     * Track a is asked for through the binder and track b by intent; the first started service is
     * a FileDownloader, and one runNext per track runs both downloads.
     */
    @Test
    public void downloadsTwoTracksOverHttpIntoTheCacheDirectory() throws Exception {
        String a = base + "a.mp3";
        String b = base + "b.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(svc.download(a, false, true, play));
        start(new Intent(AC + "action.DOWNLOAD").putExtra(X + "FROM_URI", b));
        assertEquals(QUEUED, svc.getCacheItem(b).state);

        assertEquals(FileDownloader.class.getName(), runNext().getComponent().getClassName());
        runNext();
        for (String url : new String[] {a, b}) {
            String path = svc.getItemPath(url);
            assertEquals(svc.getCacheDirectory(), new File(path).getParent());
            // base ends in "/", so cutting at base.length() - 1 keeps the leading slash: base +
            // "a.mp3" gives "/a.mp3", the path the server saw.
            assertArrayEquals(body(url.substring(base.length() - 1)), Files.readAllBytes(new File(path).toPath()));
            assertTrue(svc.isDownloaded(url));
            assertEquals(DOWNLOADED, svc.getCacheItem(url).state);
            assertEquals(url, svc.getItemUrl(path));
        }
        List<Intent> downloaded = got(AC + "broadcast.DOWNLOADED");
        assertEquals(2, downloaded.size());
        assertEquals(svc.getItemPath(b), downloaded.get(1).getStringExtra(X + "TO_PATH"));
        // The last progress notification belongs to b: its text is the file name, and its progress
        // and maximum both equal the full 2400 bytes.
        assertEquals(new File(svc.getItemPath(b)).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(body("/b.mp3").length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(body("/b.mp3").length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The play PendingIntent is the one broadcast sent through the context; local broadcasts
        // do not appear in this list.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // Asked again without overwrite: it is already there.
        assertTrue(svc.enqueueDownload(a));
        idle();
        assertEquals(a, got(AC + "broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(X + "FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    /**
     * Two bad answers, an HTML page and a 404, each leave the item in ERROR with no file; their
     * FileDownloader errors arrive in loop order.
     */
    @Test
    public void htmlAnswerOrHttpErrorEndsInErrorWithNoFileLeft() throws Exception {
        String[] urls = {base + "page.html", base + "missing.mp3"};
        for (String url : urls) {
            svc.enqueueDownload(url);
            runNext();
            assertEquals(ERROR, svc.getCacheItem(url).state);
            assertFalse(new File(svc.getItemPath(url)).exists());
            assertFalse(svc.isDownloaded(url));
        }
        List<Intent> errors = got(FD + "ERROR");
        assertTrue(errors.get(0).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(2, got(AC + "broadcast.ERROR").size());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // An overwrite that gets an error answer keeps the file that is there.
        File kept = new File(app.getFilesDir(), "kept.mp3");
        Files.write(kept.toPath(), body("/kept"));
        // Runs a FileDownloader directly, writing over an existing file with a URL that answers
        // 404.
        run(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", urls[1])
                .putExtra(X + "TO_PATH", kept.getPath()).putExtra(X + "OVERWRITE", true));
        assertArrayEquals(body("/kept"), Files.readAllBytes(kept.toPath()));
    }

    /**
     * Here the download runs through onStartCommand, on the downloader's own worker thread, so the
     * test can act while it is halfway through.
     */
    @Test
    public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception {
        String url = base + "slow.mp3";
        svc.enqueueDownload(url);
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(download, 0, 1);
        // Waits until the server has sent the first half.
        assertTrue(sent.await(5, TimeUnit.SECONDS));

        svc.cancelDownload(url);
        // The cancel reaches the same downloader as start id 2, while the first download is still
        // running.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        release.countDown();
        // Polls for up to 500 × 10 ms = 5 seconds, idling each time so the CANCELLED broadcast can
        // be delivered.
        for (int i = 0; i < 500 && got(FD + "CANCELLED").isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(CANCELLED, svc.getCacheItem(url).state);
        assertFalse(new File(svc.getItemPath(url)).exists());
        assertTrue(got(AC + "broadcast.DOWNLOADED").isEmpty());
    }

    /**
     * Downloads one file, deletes it by intent, and then checks that a second delete through the
     * binder returns false.
     */
    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String url = base + "d.mp3";
        svc.enqueueDownload(url);
        runNext();
        String path = svc.getItemPath(url);
        assertTrue(new File(path).exists());

        start(new Intent(AC + "action.DELETE").putExtra(X + "FROM_URI", url));
        assertFalse(new File(path).exists());
        assertFalse(svc.isDownloaded(url));
        // After the delete the item stays in the cache, in state READY.
        assertEquals(READY, svc.getCacheItem(url).state);
        assertEquals(path, got(AC + "broadcast.DELETED").get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(svc.deleteCache(url));
    }

    /**
     * Makes save.json the current cache file and runs the service that step starts before
     * recording K as downloaded.
     */
    @Test
    public void saveCacheWritesTheCacheOfTheFileIntoTheFilesDir() throws Exception {
        svc.setCurrentFile("save.json");
        runNext();
        svc.updateItem(K, 5, DOWNLOADED);
        start(new Intent(AC + "action.SAVE_CACHE").putExtra(X + "FILENAME", "save.json"));
        // SAVE_CACHE hands the writing to an AudioCacheSaver started as its own service.
        assertEquals(AudioCacheSaver.class.getName(), runNext().getComponent().getClassName());

        assertEquals("save.json", got(AC + "broadcast.SAVED").get(0).getStringExtra(X + "FILENAME"));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("save.json").toPath())).contains("k.mp3"));

        // Nothing has changed since: a save only if changed does nothing.
        start(new Intent(AC + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Switching from "one" to "two" starts two services, after which K is no longer in the current
     * cache.
     */
    @Test
    public void switchingFilesSavesTheOldCacheAndReloadBringsItsItemsBack() throws Exception {
        svc.setCurrentFile("one");
        runNext();
        svc.updateItem(K, 7, DOWNLOADED);
        svc.setItemSaved(K, true);

        svc.setCurrentFile("two");
        runNext();
        runNext();
        assertFalse(svc.hasItem(K));

        // As in a new process, "one" is known only by its file.
        AudioCacheService.registerCache("one", null);
        svc.setCurrentFile("one");
        // This item is added before the load runs and is still there after it, so loading merges
        // into the current cache.
        svc.setItemSize("http://host/new.mp3", 1);
        runNext();
        // The second service started is the loader; K returns with its size of 7 read from "one".
        assertEquals(AudioCacheLoader.class.getName(), runNext().getComponent().getClassName());
        assertTrue(svc.isDownloaded(K));
        assertEquals(7, svc.getCacheItem(K).size);
        assertTrue(svc.hasItem("http://host/new.mp3"));
        assertEquals("one", got(AC + "broadcast.LOADED").get(0).getStringExtra(X + "FILENAME"));
    }

    /**
     * "bad" exists but holds text that is not JSON, while "absent" does not exist; each yields one
     * ERROR and neither yields LOADED.
     */
    @Test
    public void loadingAMissingOrUnreadableFileIsAnError() throws Exception {
        try (FileOutputStream out = app.openFileOutput("bad", 0)) {
            out.write("not json".getBytes());
        }
        for (String filename : new String[] {"absent", "bad"}) {
            start(new Intent(AC + "action.LOAD_CACHE").putExtra(X + "FILENAME", filename));
            runNext();
        }
        assertEquals(2, got(AC + "broadcast.ERROR").size());
        assertTrue(got(AC + "broadcast.LOADED").isEmpty());
    }

    /**
     * Writes a cache file named "old" directly, then merges it into a cache that already holds
     * another item.
     */
    @Test
    public void requestLoadMergesAnOldCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(1, null);
        old.updateItem(K, 3, READY);
        AudioCacheSaver.write(app, "old", old);
        svc.updateItem("http://host/now.mp3", 1, READY);

        svc.requestLoad("old");
        runNext();
        assertTrue(svc.hasItem(K));
        assertTrue(svc.hasItem("http://host/now.mp3"));
        // A merged file is deleted and its cache is no longer registered.
        assertFalse(app.getFileStreamPath("old").exists());
        assertNull(AudioCacheService.getCache("old"));
        assertEquals("old", got(AC + "broadcast.LOADED").get(0).getStringExtra(X + "FILENAME"));

        // With the file gone, a second request starts no service.
        svc.requestLoad("old");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Starts a download while "first" is current, switches to "second", and only then runs the
     * download.
     */
    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        svc.setCurrentFile("first");
        runNext();
        String url = base + "u.mp3";
        svc.enqueueDownload(url);
        Intent download = shadowOf(app).getNextStartedService();
        svc.setCurrentFile("second");
        runNext();
        runNext();

        run(download);
        // The finished download is written to "first" through an AudioCacheUpdater, not to the
        // current cache.
        assertEquals(AudioCacheUpdater.class.getName(), runNext().getComponent().getClassName());
        assertTrue(AudioCacheLoader.read(app, "first").isDownloaded(url));
        assertEquals(url, got(AC + "broadcast.DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
        assertFalse(svc.hasItem(url));
    }

    /**
     * Each of the four item changes broadcasts the item's status at that moment. Once set to
     * ERROR, the status is still ERROR when the size and the saved flag change.
     */
    @Test
    public void itemChangesThroughTheBinderReachTheStatusListener() {
        svc.updateItem(K, 10, DOWNLOADING);
        svc.setItemStatus(K, ERROR);
        svc.setItemSize(K, 20);
        svc.setItemSaved(K, true);
        idle();

        List<String> statuses = new ArrayList<>();
        for (Intent intent : got(AC + "broadcast.STATUS_CHANGE")) {
            assertEquals(K, intent.getStringExtra(X + "FILE"));
            statuses.add(intent.getStringExtra(X + "STATUS"));
        }
        assertEquals(List.of("DOWNLOADING", "ERROR", "ERROR", "ERROR"), statuses);
        assertEquals(20, svc.getCacheItem(K).size);
        assertTrue(svc.hasItem(K));
        assertTrue(svc.isDownloaded(K));
        assertFalse(svc.hasItem("http://host/other.mp3"));
        // A path the cache does not know maps to "", not null.
        assertEquals("", svc.getItemUrl("/nowhere"));
    }

    /**
     * Three items are enqueued but never downloaded; only a and c get files.
     */
    @Test
    public void pastTheCacheSizeTheLeastRecentlyUsedFilesAreDeleted() throws Exception {
        String a = "http://host/a.mp3";
        String b = "http://host/b.mp3";
        String c = "http://host/c.mp3";
        for (String url : new String[] {a, b, c}) {
            svc.enqueueDownload(url);
            svc.setItemSaved(url, true);
        }
        new File(svc.getItemPath(a)).createNewFile();
        new File(svc.getItemPath(c)).createNewFile();

        // 3 x 400 MB is past 1024 MB: b (least recently used, no file to delete) then a go.
        int size = 400 * 1024 * 1024;
        svc.setItemSize(b, size);
        svc.setItemSize(a, size);
        svc.setItemSize(c, size);
        idle();
        // Removing b fails, since it has no file, and is reported as an ERROR broadcast naming b's
        // path.
        assertEquals(app.getString(R.string.unable_to_delete_file, svc.getItemPath(b)),
                got(AC + "broadcast.ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(a, got(AC + "broadcast.DELETED").get(0).getStringExtra(X + "FROM_URI"));
        assertFalse(new File(svc.getItemPath(a)).exists());
        assertFalse(svc.isDownloaded(a));
        assertTrue(svc.isDownloaded(c));
        assertTrue(new File(svc.getItemPath(c)).exists());
    }
}
