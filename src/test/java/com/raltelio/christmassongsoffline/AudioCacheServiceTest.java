/*
 * Drives AudioCacheService through its bound methods and start intents, with a local HttpServer
 * serving a known body, an HTML page, a 404 and a body that stalls on a latch. runStartedServices
 * runs the services that the cache started and that Robolectric recorded, so work spreads across
 * services. waitFor repeats that step, drains the main looper and checks a condition until a 10 s
 * deadline, and broadcasts and statuses read the recorded broadcasts. The startId field rises with
 * each command. The same FileDownloader controller stays in use for a test.
 */
package com.raltelio.christmassongsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs: DOWNLOAD (FileDownloader against a local web server), DELETE,
 * SAVE_CACHE / LOAD_CACHE / requestCache (AudioCacheSaver and AudioCacheLoader), and the
 * screens' DOWNLOAD and DELETE intents. Robolectric records the services a service starts; the
 * test runs them, the saver's and loader's work on its own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Broadcast actions, their extras and the SAVE_CACHE / LOAD_CACHE actions use this prefix.
     */
    private static final String E = "com.example.christmassongsoffline.";
    /**
     * The DOWNLOAD and DELETE actions and their extras use this prefix.
     */
    private static final String S = "com.sampledev.christmassongsoffline.";
    /**
     * 20000 bytes, all set to 7 in setUp; downloaded files are compared with it byte for byte.
     */
    private static final byte[] TONE = new byte[20000];

    /**
     * Holds the /slow.mp3 body after its first 1000 bytes until a test or tearDown releases it, or
     * until 10 s pass.
     */
    private final CountDownLatch slowBody = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private ServiceController<FileDownloader> downloader;
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(TONE, (byte) 7);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets the stalled /slow.mp3 handler wait without blocking the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.mp3", ex -> respond(ex, 200, "audio/mpeg", TONE));
        // A text/html answer with status 200, which a download must still fail on.
        server.createContext("/page", ex -> respond(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/gone.mp3", ex -> respond(ex, 404, "audio/mpeg", new byte[0]));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Length 0 sends a chunked body of unknown length, so the client keeps reading until
            // the handler ends it.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(TONE, 0, 1000);
            out.flush();
            try {
                slowBody.await(10, TimeUnit.SECONDS);
                out.write(TONE);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any stalled handler before the server stops.
        slowBody.countDown();
        server.stop(0);
    }

    private static void respond(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        // With HttpServer, -1 means no body, while 0 would mean chunked.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ServiceController<AudioCacheService> startCache() {
        // Only created: no start command reaches it until command sends one.
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    /** The service as a bound client gets it. */
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
        // The binder holds a reference to the service, which is what a bound screen gets.
        return (AudioCacheService) binder.serviceReference.get();
    }

    private void command(ServiceController<AudioCacheService> controller, Intent intent) {
        // A new start id for each command, counted across the cache and downloader commands.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the helper services started so far (one FileDownloader gets every command). */
    private void runStartedServices() {
        Intent next;
        // Loops until the recorded queue is empty, so a service that a running service starts is
        // also run in the same call.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // Created on first need and kept in a field, so later commands such as a cancel
                // reach the same instance as the download.
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                downloader.withIntent(next).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                // The saver's and loader's handleIntent run here, on the calling thread.
                Robolectric.buildIntentService(AudioCacheSaver.class, next).create().handleIntent();
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, next).create().handleIntent();
            }
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round runs started services and idles the main looper, so posted callbacks and
        // broadcasts arrive before the condition is checked.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Gives the server and download threads time to move.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Matches the full action name, so "ERROR" does not match another action that contains
            // it.
            if ((E + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> statuses(String uri) {
        List<String> found = new ArrayList<>();
        for (Intent intent : broadcasts("STATUS_CHANGE")) {
            // Keeps only this uri's statuses, in the order they were sent.
            if (uri.equals(intent.getStringExtra(E + "extra.FILE"))) {
                found.add(intent.getStringExtra(E + "extra.STATUS"));
            }
        }
        return found;
    }

    private static Intent downloadIntent(String uri) {
        return new Intent(S + "AudioCache.action.DOWNLOAD", null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .putExtra(S + "extra.FROM_URI", uri).putExtra(S + "extra.AUTOPLAY", true);
    }

    @Test
    public void downloadFetchesUrlIntoCacheFolderThenAnswersAlreadyInCache() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = bind(controller);
        String url = url("/tone.mp3");

        command(controller, downloadIntent(url));
        waitFor(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADED);

        // The three statuses come in this order, and each appears once.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertEquals(url, broadcasts("DOWNLOADING").get(0).getStringExtra(E + "extra.FROM_URI"));
        Intent downloaded = broadcasts("DOWNLOADED").get(0);
        assertTrue(downloaded.getBooleanExtra(E + "extra.AUTOPLAY", false));
        File file = new File(downloaded.getStringExtra(E + "extra.TO_PATH"));
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getCacheItem(url).downloaded);

        // A second download of a cached url answers ALREADY_IN_CACHE, leaves the status READY and
        // starts no downloader.
        assertTrue(cache.download(url, false, false));
        assertEquals(file.getPath(), broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(E + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerHttpErrorAndUnwritableStorageFailTheDownload() throws Exception {
        AudioCacheService cache = bind(startCache());
        for (String url : new String[]{url("/page"), url("/gone.mp3")}) {
            // The download is accepted; the failure comes later, from the downloader.
            assertTrue(cache.download(url, false, false));
            waitFor(() -> cache.getStatus(url) == CacheItem.CacheState.ERROR);
            assertFalse(cache.getCacheItem(url).downloaded);
            // A failed download leaves no file behind.
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
        assertEquals(2, broadcasts("ERROR").size());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the download is refused at once.
        assertFalse(cache.download(url("/tone.mp3"), false, false));
    }

    @Test
    public void cancelDownloadEndsInCancelledAndDropsThePartialFile() throws Exception {
        AudioCacheService cache = bind(startCache());
        String url = url("/slow.mp3");
        cache.download(url, false, false);
        // The server holds the body, so the download stays in DOWNLOADING until the cancel.
        waitFor(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(url);
        // Delivers the cancel to the downloader.
        runStartedServices();
        // Lets the stalled transfer end, so the downloader can finish as cancelled.
        slowBody.countDown();
        waitFor(() -> cache.getStatus(url) == CacheItem.CacheState.CANCELLED);

        assertFalse(cache.getCacheItem(url).downloaded);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesCachedFileAndMarksMissingFileNotDownloaded() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = bind(controller);
        String uri = url("/tone.mp3");
        String goneUri = url("/gone.mp3");
        new File(cache.getCachePath()).mkdirs();
        for (String each : new String[]{uri, goneUri}) {
            // Both entries are marked as downloaded, but only uri gets a real file.
            cache.setFilePath(each, cache.makeFilePath(each));
            cache.setDownloaded(each, true);
            cache.setStatus(each, CacheItem.CacheState.DOWNLOADED);
        }
        File file = new File(cache.getFilePath(uri));
        Files.write(file.toPath(), TONE);

        command(controller, new Intent(S + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(S + "extra.FROM_URI", uri));
        waitFor(() -> !broadcasts("DELETED").isEmpty());
        assertFalse(file.exists());
        assertEquals(uri, broadcasts("DELETED").get(0).getStringExtra(E + "extra.FROM_URI"));
        assertFalse(cache.getCacheItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));

        // A missing file still counts as deleted and resets the entry, but sends no DELETED
        // broadcast, so the count stays 1.
        assertTrue(cache.deleteFile(goneUri));
        assertFalse(cache.getCacheItem(goneUri).downloaded);
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(goneUri));
        assertEquals(1, broadcasts("DELETED").size());

        // the service ends before the deletion does
        Files.write(file.toPath(), TONE);
        cache.setDownloaded(uri, true);
        assertTrue(cache.deleteFile(uri));
        // The service is destroyed right after deleteFile returns, yet the file is still removed
        // and DELETED is still sent.
        controller.destroy();
        waitFor(() -> broadcasts("DELETED").size() == 2);
        assertFalse(file.exists());
    }

    @Test
    public void saveAndLoadCacheRoundTripAndRequestCacheSwitchesToAMissingIndex() throws Exception {
        ServiceController<AudioCacheService> first = startCache();
        AudioCacheService saved = bind(first);
        String uri = url("/tone.mp3");
        saved.setFilePath(uri, saved.makeFilePath(uri));
        saved.setDownloaded(uri, true);
        saved.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        // The SAVE_CACHE intent has no component; the command goes straight to this controller.
        command(first, new Intent(E + "AudioCache.action.SAVE_CACHE").putExtra(E + "extra.FILENAME", "a_cache.dat"));
        waitFor(() -> broadcasts("SAVED").size() == 1);

        AudioCacheService loaded = bind(startCache());
        // A fresh service loads the saved file by its name.
        loaded.requestCache("a_cache.dat");
        waitFor(() -> broadcasts("LOADED").size() == 1);
        assertTrue(loaded.hasCachedFile(uri));
        assertEquals(saved.getFilePath(uri), loaded.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(uri));

        // Switching saves the loaded cache first, then loads the new name, whose file is missing.
        String queued = url("/slow.mp3");
        // The QUEUED entry exists only in the loaded cache, so only the save done by the switch
        // can carry it.
        loaded.setStatus(queued, CacheItem.CacheState.QUEUED);
        loaded.requestCache("missing_cache.dat");
        // The switch saves first, which makes SAVED 2; the missing file then ends in ERROR with no
        // new LOADED.
        waitFor(() -> broadcasts("ERROR").size() == 1);
        assertEquals(2, broadcasts("SAVED").size());
        assertEquals(1, broadcasts("LOADED").size());

        ServiceController<AudioCacheService> third = startCache();
        // A third service reloads a_cache.dat, which now holds the entry saved during the switch.
        command(third, new Intent(E + "AudioCache.action.LOAD_CACHE").putExtra(E + "extra.FILENAME", "a_cache.dat"));
        waitFor(() -> broadcasts("LOADED").size() == 2);
        // The QUEUED status comes back as saved.
        assertEquals(CacheItem.CacheState.QUEUED, bind(third).getStatus(queued));
        assertTrue(bind(third).hasCachedFile(uri));
    }

    private static Intent nextCacheServiceIntent() {
        Intent next;
        // Intents for other services are consumed and skipped; throws when none is for the cache.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                return next;
            }
        }
        throw new AssertionError("no intent for AudioCacheService");
    }

    private static MenuItem contextItem(int group, int position) {
        // The item id is the list position, and the group id picks the context action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void screensDownloadAndDeleteIntentsReachTheService() throws Exception {
        String url = url("/tone.mp3");
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // Gives the screens a real AudioService to bind to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        // All three screens must send the same intents.
        for (Class<? extends Activity> screen : Arrays.asList(Audio218671.class, Audio218680.class, Audio218695.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // Replaces the screen's playlist with a single remote track, so position 0 is that
            // track.
            ReflectionHelpers.setField(activity, "playlist", new Playlist("cached", "Cached",
                    Arrays.asList(new AudioItem("Tone", url, "", StreamType.REMOTE))));
            // Clears the record, so only this screen's intents are found.
            shadowOf(app).clearStartedServices();
            ServiceController<AudioCacheService> controller = startCache();
            AudioCacheService cache = bind(controller);

            // group 12: cache the track
            activity.onContextItemSelected(contextItem(12, 0));
            // The screen only started the cache service; this hands its intent over as a command.
            command(controller, nextCacheServiceIntent());
            assertEquals(screen.getSimpleName(), CacheItem.CacheState.QUEUED, cache.getStatus(url));
            // Queuing the download started a FileDownloader with the url.
            Intent fetch = shadowOf(app).getNextStartedService();
            assertEquals(FileDownloader.class.getName(), fetch.getComponent().getClassName());
            assertEquals(url, fetch.getStringExtra(E + "extra.FROM_URI"));

            // group 19: delete the cached file
            File file = new File(cache.getFilePath(url));
            // Creates the cached file so that the deletion has something to remove.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), TONE);
            cache.setDownloaded(url, true);
            activity.onContextItemSelected(contextItem(19, 0));
            command(controller, nextCacheServiceIntent());
            // The downloaded flag clears once the DELETE intent has been handled.
            waitFor(() -> !cache.getCacheItem(url).downloaded);
            assertFalse(screen.getSimpleName(), file.exists());
        }
    }
}
