/*
 * Robolectric tests of the audio cache service and the file downloader it starts, run against a
 * local test server. Each test drives the cache through its methods or through explicit command
 * intents. It then lets the started services run and checks the resulting status broadcasts, cache
 * entries and files. Broadcasts are read by action from the list that system.record fills, through
 * the last, statuses and cacheFileResults helpers. The cache map's file naming and its parcel
 * round trip are tested on their own.
 */
package com.ElraVia.AnthonyRobbins;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.ElraVia.AnthonyRobbins.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra and broadcast prefixes are written out in full because the tests build and match
     * intents by string.
     */
    private static final String EXTRA = "com.ElraVia.AnthonyRobbins.extra.";
    private static final String CACHE = "com.ElraVia.AnthonyRobbins.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.";
    /**
     * 200_000 bytes of varying values, so the byte-for-byte comparison would catch data written
     * out of order.
     */
    private static final byte[] EPISODE = new byte[200_000];
    static {
        for (int i = 0; i < EPISODE.length; i++) EPISODE[i] = (byte) (i * 31);
    }

    private final TestSystem system = new TestSystem();
    private List<Intent> broadcasts;
    private TestServer server;
    private AudioCacheService cache;
    private String episodeUrl;

    @Before
    public void setUp() throws Exception {
        // The cache's storage check needs external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The second path ends in .mp3 but answers as an HTML page.
        server = new TestServer().serve("/ep1.mp3", "audio/mpeg", EPISODE)
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        episodeUrl = server.url("/ep1.mp3");
        // Every cache and downloader broadcast the tests inspect is recorded in order.
        broadcasts = system.record(CACHE + "STATUS_CHANGE", CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED",
                CACHE + "SAVED", CACHE + "LOADED", DOWNLOADER + "DOWNLOADING", DOWNLOADER + "PROGRESS",
                DOWNLOADER + "DOWNLOADED", DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR");
        cache = system.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsWithProgressThenAnswersFromTheCacheAndRefusesAWebPage() throws Exception {
        // The third argument comes back as the AUTOPLAY extra of the downloaded broadcast.
        assertTrue(cache.download(episodeUrl, false, true));
        // The status is already QUEUED before any service has run.
        assertEquals(CacheStatus.QUEUED, cache.getItemStatus(episodeUrl));
        system.deliverStartedServices();

        // Each status change is broadcast once, in this order.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(episodeUrl));
        Intent progress = last(DOWNLOADER + "PROGRESS");
        // The last progress report covers the whole file, so progress and total both equal its
        // length.
        assertEquals(EPISODE.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", -1));
        assertEquals(EPISODE.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", -1));
        assertTrue(last(DOWNLOADER + "DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertArrayEquals(EPISODE, Files.readAllBytes(new File(cache.getFilePath(episodeUrl)).toPath()));
        assertTrue(cache.isCached(episodeUrl));

        // A second download of a cached episode must neither start a service nor reach the server.
        int requests = server.requests.get();
        cache.download(episodeUrl, false, false);
        system.idle();
        assertEquals(episodeUrl, last(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(system.app).getNextStartedService());
        assertEquals(requests, server.requests.get());

        String pageUrl = server.url("/page.mp3");
        // The HTML content type makes the download fail: the status is ERROR and no file is left.
        cache.download(pageUrl, false, false);
        system.deliverStartedServices();
        assertEquals(CacheStatus.ERROR, cache.getItemStatus(pageUrl));
        assertFalse(cache.isCached(pageUrl));
        assertFalse(new File(cache.getFilePath(pageUrl)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndRemovesThePartialFile() {
        // Slow chunks keep the download running long enough to be cancelled part way.
        server.chunkDelayMillis = 20;
        cache.download(episodeUrl, false, false);
        // The downloader instance is kept so its work can be finished before the checks.
        FileDownloader downloader = system.service(FileDownloader.class);
        system.start(shadowOf(system.app).getNextStartedService(), false);
        system.waitFor(() -> cache.getItemStatus(episodeUrl) == CacheStatus.DOWNLOADING);

        cache.cancelDownload(episodeUrl);
        // Cancelling queues another service intent, which is delivered here.
        system.start(shadowOf(system.app).getNextStartedService(), false);
        system.waitFor(() -> last(DOWNLOADER + "CANCELLED") != null);
        system.finishWork(downloader);

        // A cancelled download gives no downloaded broadcast and leaves no partial file.
        assertEquals(CacheStatus.CANCELLED, cache.getItemStatus(episodeUrl));
        assertNull(last(DOWNLOADER + "DOWNLOADED"));
        assertFalse(new File(cache.getFilePath(episodeUrl)).exists());
    }

    @Test
    public void deleteCommandRemovesTheFileAndAGoneFileIsOnlyMarked() {
        // Takes the command path: the DOWNLOAD action with the episode as FROM_URI, without
        // calling download directly.
        Intent download = command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", episodeUrl);
        system.start(download, false);
        system.deliverStartedServices();
        File file = new File(cache.getFilePath(episodeUrl));
        assertTrue(file.exists());

        system.start(command("DELETE").putExtra(EXTRA + "FROM_URI", episodeUrl), false);
        system.waitFor(() -> last(CACHE + "DELETED") != null);
        assertFalse(file.exists());
        // Deleting returns the entry to READY instead of removing it.
        assertEquals(CacheStatus.READY, cache.getItemStatus(episodeUrl));
        assertFalse(cache.isCached(episodeUrl));

        system.start(download, false);
        system.deliverStartedServices();
        // The file is removed behind the cache's back.
        assertTrue(file.delete());
        broadcasts.clear();
        // deleteItem still returns true and resets the entry to READY, yet no DELETED broadcast
        // follows.
        assertTrue(cache.deleteItem(episodeUrl));
        system.idle();
        assertEquals(CacheStatus.READY, cache.getItemStatus(episodeUrl));
        assertFalse(cache.isCached(episodeUrl));
        assertNull(last(CACHE + "DELETED"));
    }

    @Test
    public void saveCommandKeepsTheCacheForALoadCommandInANewService() {
        // The cache takes its file name from a LOAD_CACHE command, and the same intent is reused
        // after the restart.
        Intent load = command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "episodes.dat");
        system.start(load, false);
        system.deliverStartedServices();
        assertEquals("episodes.dat", last(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // 42_000 is the item's value, kept next to its status.
        cache.setItemStatus("http://a/1.mp3", 42_000, CacheStatus.PAUSED);
        cache.setItemPath("http://a/1.mp3", "/cache/1.mp3");
        // A path marked complete is what makes the item count as cached.
        cache.setItemComplete("http://a/1.mp3", true);
        cache.setItemStatus("http://a/2.mp3", CacheStatus.CANCELLED);
        system.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "episodes.dat"), false);
        system.deliverStartedServices();

        // A second TestSystem with its own service instance, so everything checked afterwards came
        // back through the saved file.
        TestSystem restarted = new TestSystem();
        AudioCacheService fresh = restarted.service(AudioCacheService.class);
        restarted.start(load, false);
        restarted.deliverStartedServices();
        assertEquals(CacheStatus.PAUSED, fresh.getItemStatus("http://a/1.mp3"));
        assertEquals(42_000, fresh.getItemValue("http://a/1.mp3"));
        assertEquals("/cache/1.mp3", fresh.getFilePath("http://a/1.mp3"));
        assertTrue(fresh.isCached("http://a/1.mp3"));
        assertEquals(CacheStatus.CANCELLED, fresh.getItemStatus("http://a/2.mp3"));
        // A status alone, with no path, is not cached.
        assertFalse(fresh.isCached("http://a/2.mp3"));
    }

    @Test
    public void switchCacheSavesTheOpenCacheBeforeLoadingTheNextOne() {
        cache.switchCache("first.dat");
        system.deliverStartedServices();
        cache.setItemStatus("http://a/1.mp3", 5_000, CacheStatus.PAUSED);
        system.idle();
        // Setting a status broadcasts it, here exactly once.
        assertEquals(asList("PAUSED"), statuses("http://a/1.mp3"));

        broadcasts.clear();
        cache.switchCache("second.dat");
        system.deliverStartedServices();
        // The open cache is saved under its own name before the next one loads.
        assertEquals(asList("SAVED first.dat", "LOADED second.dat"), cacheFileResults());
        // The item belongs to first.dat, so the second cache does not have it.
        assertFalse(cache.hasItem("http://a/1.mp3"));

        cache.switchCache("first.dat");
        system.deliverStartedServices();
        // Switching back restores both the value and the status from first.dat.
        assertEquals(5_000, cache.getItemValue("http://a/1.mp3"));
        assertEquals(CacheStatus.PAUSED, cache.getItemStatus("http://a/1.mp3"));
    }

    @Test
    public void badAddressesAndMissingEpisodesEndInErrorWithoutAFile() {
        File target = new File(system.app.getCacheDir(), "episode.mp3");
        // An unparsable URI, a port that refuses connections, and a path the server does not
        // serve.
        for (String uri : asList("not a uri", "http://127.0.0.1:1/ep.mp3", server.url("/absent.mp3"))) {
            broadcasts.clear();
            system.start(new Intent(system.app, FileDownloader.class)
                    .putExtra(EXTRA + "FROM_URI", uri)
                    .putExtra(EXTRA + "TO_PATH", target.getPath()), true);
            Intent error = last(DOWNLOADER + "ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FROM_URI"));
            // Each failure carries a non-empty message and leaves no target file.
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertFalse(target.exists());
        }
    }

    @Test
    public void fileNamesStayApartForEpisodesOfTheSameNameAndKeepTheirExtension() {
        AudioCacheMap map = new AudioCacheMap();
        // The same path on two hosts: the names differ, the space becomes an underscore and the
        // extension stays.
        String one = map.createFileName("http://one.example/show/ep 1.mp3");
        String two = map.createFileName("http://two.example/show/ep 1.mp3");
        assertNotEquals(one, two);
        assertTrue(one.endsWith("ep_1.mp3"));
        // Names are full paths inside the cache directory.
        assertEquals(map.getCacheDirectory(), new File(one).getParent());
    }

    @Test
    public void theCacheSurvivesTheParcelItTravelsIn() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemStatus("http://a/1.mp3", 42_000, CacheStatus.DOWNLOADED);
        map.setItemPath("http://a/1.mp3", "/cache/1.mp3");
        map.setItemComplete("http://a/1.mp3", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The parcel must be rewound before it can be read back from its start.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(CacheStatus.DOWNLOADED, copy.getItemStatus("http://a/1.mp3"));
        assertEquals(42_000, copy.getItemValue("http://a/1.mp3"));
        assertEquals("/cache/1.mp3", copy.getFilePath("http://a/1.mp3"));
        assertTrue(copy.isCached("http://a/1.mp3"));
    }

    private Intent command(String action) {
        return new Intent("com.ElraVia.AnthonyRobbins.AudioCache.action." + action, null, system.app,
                AudioCacheService.class);
    }

    private Intent last(String action) {
        // Searches from the end, so the most recent broadcast of that action wins; returns null
        // when there is none.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        }
        return null;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only status changes for the given URI, in broadcast order.
            if ((CACHE + "STATUS_CHANGE").equals(intent.getAction()) && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private List<String> cacheFileResults() {
        List<String> results = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            if (action.equals(CACHE + "SAVED") || action.equals(CACHE + "LOADED")) {
                // Strips the prefix, giving entries such as SAVED first.dat.
                results.add(action.substring(CACHE.length()) + " " + intent.getStringExtra(EXTRA + "FILENAME"));
            }
        }
        return results;
    }

}
