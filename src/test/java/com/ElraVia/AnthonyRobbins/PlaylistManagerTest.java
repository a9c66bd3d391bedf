/*
 * Drives the playlist manager service through save, load, expand and cancel requests on a
 * Robolectric application. Each test reads the outcome from the manager's static status, the
 * static current playlist and the last broadcast sent. The current playlist is static and shared,
 * so it is cleared before every test and around each save. This forces a later load to read from
 * the file instead of reusing the object in memory. Cancels are timed by pausing the manager's
 * worker looper so the cancel is queued ahead of the work.
 */
package com.ElraVia.AnthonyRobbins;

import static com.ElraVia.AnthonyRobbins.Podcast27947_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final TestSystem system = new TestSystem();
    private final Application app = system.app;

    @Before
    public void forgetPlaylist() {
        // The current playlist outlives a single test, so a playlist left over from one test would
        // let a load or save in the next test seem to succeed.
        setCurrentPlaylist(null);
    }

    private Intent request(String action, String filename) {
        return new Intent(action, null, app, Podcast27947_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, so earlier broadcasts from savePlaylist stay in
        // the list and are ignored.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** Saves a two-track playlist, an episode relative to the base URL and a live stream, to list.dat. */
    private void savePlaylist() {
        Playlist.Expander expander = new Playlist.Expander("P", "Podcast");
        expander.baseUrl = "https://host/p/";
        Playlist playlist = expander.addTracks(new String[] {"one.mp3", "http://radio/live"},
                new String[] {"One", "Radio"}, new String[] {"First", "Live"}, new String[] {"audio", "live"}).build();
        playlist.ownerClassName = "Owner";
        playlist.ownerName = "Own";
        AudioItem item = playlist.getItem(0);
        item.subtitle = "Sub";
        item.artist = "Artist";
        item.date = "Mon, 01 Jan 2024 00:00:00 GMT";
        item.duration = 61;
        setCurrentPlaylist(playlist);
        system.start(request(ACTION_SAVE, "list.dat"), true);
        // Clearing the playlist after saving means the next ACTION_LOAD must rebuild it from
        // list.dat.
        setCurrentPlaylist(null);
    }

    /** Delivers a cancel to the running manager after work is queued and before it runs, as the main thread does. */
    private void cancelBeforeItRuns(Intent work) {
        // The worker looper is read from the private field mServiceLooper, so renaming that field
        // breaks every cancel test.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(
                system.service(Podcast27947_PlaylistManager.class), "mServiceLooper"));
        worker.pause();
        // Both requests are started with false, and completion is left to finishWork once the
        // looper runs again. With the looper paused, the cancel is seen before the queued work
        // runs.
        system.start(work, false);
        system.start(request(ACTION_CANCEL, null), false);
        worker.unPause();
        system.finishWork(system.service(Podcast27947_PlaylistManager.class));
    }

    @Test
    public void savedPlaylistLoadsFreshWithAllItsFields() {
        savePlaylist();
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        assertEquals(LOCAL_BROADCAST_PLAYLIST_SAVED_STRING, lastBroadcast().getAction());

        system.start(request(ACTION_LOAD, "list.dat"), true);
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        assertEquals(LOCAL_BROADCAST_PLAYLIST_LOADED_STRING, lastBroadcast().getAction());
        Playlist loaded = getCurrentPlaylist();
        // Fields are compared as one list so that a mismatch reports every field at once; size 2
        // confirms the live track survived.
        assertEquals(Arrays.asList("P", "Podcast", "https://host/p/", "Owner", "Own", 2),
                Arrays.asList(loaded.id, loaded.title, loaded.baseUrl, loaded.ownerClassName, loaded.ownerName, loaded.size()));
        AudioItem episode = loaded.getItem(0);
        assertEquals(Arrays.asList("https://host/p/one.mp3", "One", "First", "Sub", "Artist", "Mon, 01 Jan 2024 00:00:00 GMT", 61),
                Arrays.asList(episode.uri, episode.title, episode.description, episode.subtitle, episode.artist, episode.date, episode.duration));
        assertFalse(episode.isLiveStream());
        assertEquals("http://radio/live", loaded.getItem(1).uri);
        assertTrue(loaded.getItem(1).isLiveStream());
    }

    @Test
    public void staleMissingAndDamagedFilesAreNotLoaded() throws Exception {
        savePlaylist();
        // The file's time is no later than savedBy, and the loop runs until the clock reaches at
        // least savedBy + 2. That makes the file at least 2 ms old, more than the 1 ms limit.
        long savedBy = System.currentTimeMillis();
        while (System.currentTimeMillis() <= savedBy + 1) {
            // The file must be older than the one-millisecond maximum age below.
        }
        system.start(request(ACTION_LOAD, "list.dat").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L), true);
        assertEquals(PlaylistStatus.STALE, getStatus(app));
        assertEquals(LOCAL_BROADCAST_PLAYLIST_NOT_LOADED_STRING, lastBroadcast().getAction());
        // The status extra carries the enum constant's name as a string.
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA_STATUS));
        assertNull(getCurrentPlaylist());

        // A file that was never written gives NOT_FOUND, not ERROR_LOADING.
        system.start(request(ACTION_LOAD, "missing.dat"), true);
        assertEquals(PlaylistStatus.NOT_FOUND, getStatus(app));

        // An interrupted write leaves the file cut short.
        byte[] saved = Files.readAllBytes(app.getFileStreamPath("list.dat").toPath());
        try (FileOutputStream out = app.openFileOutput("damaged.dat", 0)) {
            // Keeping only the first half of a valid save must make reading fail, leaving no
            // current playlist.
            out.write(saved, 0, saved.length / 2);
        }
        system.start(request(ACTION_LOAD, "damaged.dat"), true);
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(app));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA_STATUS));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void cancelEndsALoadAsCancelledLoading() {
        savePlaylist();
        cancelBeforeItRuns(request(ACTION_LOAD, "list.dat"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(app));
        // A cancelled load is reported under the error broadcast action, not the not-loaded
        // action.
        assertEquals(LOCAL_BROADCAST_ERROR_STRING, lastBroadcast().getAction());
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void cancelEndsAnExpansionAsCancelledExpanding() {
        // The header has no tracks; the expand request is meant to fill them from the four
        // resource arrays before saving.
        Playlist header = new Playlist.Expander("P", "Podcast").build();
        setCurrentPlaylist(header);
        cancelBeforeItRuns(request(ACTION_EXPAND, "list.dat")
                .putExtra(EXTRA_FILES_RES_ID, R.array.Podcast27947_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Podcast27947_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast27947_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast27947_track_types));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA_STATUS));
        // The cancel leaves the very same header object in place and never writes list.dat.
        assertSame(header, getCurrentPlaylist());
        assertFalse(app.getFileStreamPath("list.dat").exists());
    }

    @Test
    public void saveWithoutPlaylistOrFileNameEndsInErrorSaving() {
        // No current playlist is set here, since the @Before step cleared it.
        system.start(request(ACTION_SAVE, "list.dat"), true);
        assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(app));
        assertEquals(LOCAL_BROADCAST_ERROR_STRING, lastBroadcast().getAction());
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA_STATUS));

        // Clearing the broadcasts makes sure the next lastBroadcast comes from the empty-filename
        // save, not from the first failure.
        shadowOf(app).clearBroadcastIntents();
        setCurrentPlaylist(new Playlist.Expander("P", "Podcast").build());
        // An empty filename fails the same way as a missing playlist, even with a playlist
        // present.
        system.start(request(ACTION_SAVE, ""), true);
        assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(app));
        assertEquals(LOCAL_BROADCAST_ERROR_STRING, lastBroadcast().getAction());
    }
}
