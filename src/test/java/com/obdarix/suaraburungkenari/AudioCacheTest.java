/*
 * Robolectric tests of the audio cache service, run against a loopback AudioServer. Each
 * AudioCache broadcast in setUp's list is logged into events as the action's last segment plus the
 * URL or file name it concerns. The tests check that log together with the cache's state, the
 * files on disk and the server's hit counts. Work starts through onStartCommand or the cache's own
 * methods and is then left to finish through host.run() or Host.await.
 */
package com.obdarix.suaraburungkenari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String K = "com.obdarix.suaraburungkenari.";

    private Host host;
    private AudioServer server;
    /**
     * Filled by the receiver registered in setUp; tests read it as strings such as DOWNLOADED
     * followed by the URL.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new AudioServer();
        IntentFilter filter = new IntentFilter();
        // Only these six actions are logged, so status changes and the downloader's own broadcasts
        // stay out of events.
        for (String name : new String[] { "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "SAVED", "ERROR" }) {
            filter.addAction(K + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The subject is the first of FILE, FROM_URI and FILENAME that is present, and
                // null if none is.
                String subject = intent.getStringExtra(K + "extra.FILE");
                for (String extra : new String[] { "FROM_URI", "FILENAME" }) {
                    subject = subject != null ? subject : intent.getStringExtra(K + "extra." + extra);
                }
                // Keeps the part after the last dot: an action ending in .broadcast.DELETED is
                // logged as DELETED.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + subject);
            }
        }, filter);
        // Every test starts on kicau.json with the events of that switch cleared, so each test
        // sees only its own events.
        host.cache.switchCacheFile("kicau.json");
        host.run();
        events.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent action(String name) {
        return new Intent(K + "AudioCache.action." + name);
    }

    private void start(Intent intent) throws Exception {
        // Calls onStartCommand directly with startId 1, then lets host.run() finish whatever that
        // call queued.
        host.cache.onStartCommand(intent, 0, 1);
        host.run();
    }

    @Test
    public void downloadOfTwoUrlsCachesBothAndSendsTheAutoplayIntent() throws Exception {
        String first = server.url("/satu.wav");
        String second = server.url("/dua.wav");
        Intent play = AudioService.createPlayIntent(host.app, first, "kicau.json");
        // Only the first download carries AUTOPLAY and a pending intent built from
        // AudioService.createPlayIntent, which is why the player is expected to be playing.
        start(action("DOWNLOAD").putExtra(K + "extra.FROM_URI", first).putExtra(K + "extra.AUTOPLAY", true)
                .putExtra(K + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        start(action("DOWNLOAD").putExtra(K + "extra.FROM_URI", second));

        assertEquals(CacheItem.ItemState.DOWNLOADED, host.cache.getCacheItem(first).state);
        assertTrue(host.cache.hasCachedFile(first) && host.cache.hasCachedFile(second));
        assertArrayEquals(AudioServer.bytes("/satu.wav"), Files.readAllBytes(Paths.get(host.cache.getFilePath(first))));
        assertArrayEquals(AudioServer.bytes("/dua.wav"), Files.readAllBytes(Paths.get(host.cache.getFilePath(second))));
        assertTrue(host.service(AudioService.class).player.isPlaying());
        assertTrue(events.toString(), events.contains("DOWNLOADED " + second));
        // the last download ended, so the cache was saved
        assertTrue(events.toString(), events.contains("SAVED kicau.json"));

        events.clear();
        // A second request for a cached URL must answer ALREADY_IN_CACHE alone, with the server
        // still at one hit for that path and the foreground stopped.
        start(action("DOWNLOAD").putExtra(K + "extra.FROM_URI", first));
        assertEquals("[ALREADY_IN_CACHE " + first + "]", events.toString());
        assertEquals(1, (int) server.hits.get("/satu.wav"));
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCancelledDownloadEndsCancelled() throws Exception {
        String url = server.url("/satu.wav");
        host.cache.downloadFile(url);
        host.cache.cancelDownload(url);
        // The two intents the cache started, taken in the order they were started: the download,
        // then the cancel.
        Intent download = shadowOf(host.app).getNextStartedService();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        // The cancel reaches onStartCommand first, so its time is in the map before the download
        // is handled. The download then stops before any request, which is why the server records
        // no hit.
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 1);
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        host.run();

        assertEquals(CacheItem.ItemState.CANCELLED, host.cache.getCacheItem(url).state);
        assertFalse(host.cache.hasCachedFile(url));
        assertFalse(new File(host.cache.getFilePath(url)).exists());
        assertEquals(null, server.hits.get("/satu.wav"));
    }

    @Test
    public void aWebPageAndAMissingFileEndInError() throws Exception {
        String page = server.url("/index.html");
        String missing = server.url("/hilang.wav.bak");
        // index.html answers text/html, which the cache is expected to refuse by type.
        // hilang.wav.bak does not end in .wav, so AudioServer answers 404.
        start(action("DOWNLOAD").putExtra(K + "extra.FROM_URI", page));
        start(action("DOWNLOAD").putExtra(K + "extra.FROM_URI", missing));

        assertEquals(CacheItem.ItemState.ERROR, host.cache.getCacheItem(page).state);
        assertEquals(CacheItem.ItemState.ERROR, host.cache.getCacheItem(missing).state);
        assertFalse(host.cache.hasCachedFile(page) || host.cache.hasCachedFile(missing));
        // The second request's error is expected at index 2, one event after the first error.
        assertTrue(events.get(0), events.get(0).startsWith("ERROR Unacceptable content type text/html"));
        assertTrue(events.get(2), events.get(2).startsWith("ERROR HTTP 404"));
    }

    @Test
    public void withoutANetworkNothingIsDownloaded() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download() must return false without starting a service or
        // posting a foreground notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(host.cache.download(server.url("/satu.wav"), false, false, null));
        assertEquals(null, shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(host.cache).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedFlag() throws Exception {
        String url = server.url("/satu.wav");
        host.cache.downloadFile(url);
        host.run();
        File file = new File(host.cache.getFilePath(url));
        assertTrue(file.exists());

        start(action("DELETE").putExtra(K + "extra.FROM_URI", url));
        // Deletion ends asynchronously, so the test waits for DELETED before checking the file and
        // the flag.
        Host.await(() -> events.contains("DELETED " + url));
        assertFalse(file.exists());
        assertFalse(host.cache.hasCachedFile(url));

        // a delete that ends after a switch clears the flag in the map it began in
        String other = server.url("/dua.wav");
        host.cache.downloadFile(other);
        host.run();
        // The switch happens before the delete finishes, yet the flag must still clear in
        // kicau.json's map, not in pagi.json's.
        host.cache.deleteCache(other);
        host.cache.switchCacheFile("pagi.json");
        Host.await(() -> events.contains("DELETED " + other));
        assertFalse(AudioCacheService.getCache("kicau.json").isCached(other));
    }

    @Test
    public void aSavedCacheFileLoadsBackThroughSwitchCacheFile() throws Exception {
        String url = server.url("/satu.wav");
        host.cache.downloadFile(url);
        host.run();
        start(action("SAVE_CACHE"));
        assertTrue(host.app.getFileStreamPath("kicau.json").exists());

        // a new process: nothing registered, a new service
        AudioCacheService.registerCache("kicau.json", null);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchCacheFile("kicau.json");
        host.run();
        assertTrue(service.hasCachedFile(url));
        assertEquals(host.cache.getFilePath(url), service.getFilePath(url));
    }

    @Test
    public void mergeFoldsAnotherFilesEntriesInAndDeletesThatFile() throws Exception {
        // A capacity-4 map saved under another name. Merging it must bring its entry in and then
        // delete lain.json; that deletion happens later, hence the await.
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setPath("http://kenari/lain.wav", "/tmp/lain.wav");
        other.setCached("http://kenari/lain.wav", true);
        other.save(host.app, "lain.json");

        host.cache.mergeCacheFile("lain.json");
        host.run();
        assertTrue(host.cache.hasCachedFile("http://kenari/lain.wav"));
        assertEquals("/tmp/lain.wav", host.cache.getFilePath("http://kenari/lain.wav"));
        Host.await(() -> !host.app.getFileStreamPath("lain.json").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = server.url("/satu.wav");
        host.cache.downloadFile(url);
        // The download intent is captured before the switch and started after it, so it finishes
        // while pagi.json is current.
        Intent download = shadowOf(host.app).getNextStartedService();
        host.cache.switchCacheFile("pagi.json");
        host.app.startService(download);
        host.run();

        // The result must land in kicau.json on disk, where the download began, and not in the
        // current map.
        assertTrue(AudioCacheMap.load(host.app, "kicau.json").isCached(url));
        assertFalse(host.cache.hasCachedFile(url));
        assertTrue(events.toString(), events.contains("DOWNLOADED " + url));
    }

    @Test
    public void pastTheCapacityTheLeastRecentlyUsedFileIsDeleted() throws Exception {
        List<String> deleted = new ArrayList<String>();
        // Capacity 2; the listener records each eviction's URL and its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("kenari", ".wav");
            map.setPath("http://kenari/" + i, files[i].getPath());
            map.setCached("http://kenari/" + i, true);
            // Reading entry 0 after each insert keeps it the most recently used. After i=1 the
            // least recent entry is entry 1, so the third insert evicts entry 1 and deletes its
            // file, leaving entries 0 and 2.
            map.getPath("http://kenari/0");
        }
        assertEquals("[http://kenari/1 true]", deleted.toString());
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
        assertTrue(map.isCached("http://kenari/0") && !map.contains("http://kenari/1"));
    }
}
