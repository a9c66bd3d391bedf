/*
 * Robolectric tests of the episode screen together with the real cache and player services, run
 * against a local test server. setUp builds the playlist from the podcast's resource arrays with
 * its base URL pointed at the server. It serves every file, registers fake media for each, and
 * makes the two services answer their START intents. Tests open the screen as the list's tap does,
 * click its buttons and menu items, advance the clock, and check the texts, visibility and service
 * state that follow. Two tests go through the episode list activity or a restart.
 */
package com.ElraVia.AnthonyRobbins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ElraVia.AnthonyRobbins.AudioService.PlayerState;
import com.ElraVia.AnthonyRobbins.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    private final TestSystem system = new TestSystem();
    private TestServer server;
    private Playlist playlist;
    private AudioCacheService cache;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestServer();
        Resources resources = system.app.getResources();
        String[] files = resources.getStringArray(R.array.Podcast27947_files);
        // The expander gets the server's address as its base URL, so each item's URI points at the
        // test server.
        Playlist.Expander expander = new Playlist.Expander("Podcast27947", "Podcast");
        expander.baseUrl = server.url("/");
        playlist = expander.addTracks(files, resources.getStringArray(R.array.Podcast27947_titles),
                resources.getStringArray(R.array.Podcast27947_descriptions),
                resources.getStringArray(R.array.Podcast27947_track_types)).build();
        // The screen reads the playlist from the manager, so this instance is the one it shows.
        Podcast27947_PlaylistManager.setCurrentPlaylist(playlist);
        for (int i = 0; i < files.length; i++) {
            // Each file is served as 200_000 bytes and plays as 120 s after 500 ms of preparation.
            server.serve("/" + files[i], "audio/mpeg", new byte[200_000]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(i)), new MediaInfo(120_000, 500));
        }
        // The screen binds both services: each START intent is answered with its own service.
        cache = system.service(AudioCacheService.class, "com.ElraVia.AnthonyRobbins.AudioCache.action.START");
        audio = system.service(AudioService.class, "com.ElraVia.AnthonyRobbins.audio.action.START");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheEpisodeItsLengthAndWhereTheCacheLeftIt() {
        cache.switchCache("Podcast27947_cache.dat");
        system.deliverStartedServices();
        // Item 1 is paused 95_000 ms into the episode.
        cache.setItemStatus(url(1), 95_000, CacheStatus.PAUSED);
        // Durations are in seconds: 1800 shows as 30:00.
        playlist.getItem(1).duration = 1800;
        Podcast27947_Episode screen = open(1).get();

        assertEquals("Episode 2", text(screen, R.id.title_text));
        // Position 1 of three tracks reads 2 of 3.
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals("The second episode.", text(screen, R.id.description_text));
        assertEquals("30:00", text(screen, R.id.time_total));
        // 95_000 ms is 95 s, shown as 1:35.
        assertEquals("1:35", text(screen, R.id.time_current));
        assertEquals("Paused", text(screen, R.id.status_text));
        // toTintColor gives this value for any colour with white RGB, so the time text carries the
        // tint.
        assertEquals(0xDFFFFFFF, ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor());
    }

    @Test
    public void playStreamsAndTheControlsFollowThePlayer() {
        Podcast27947_Episode screen = open(1).get();
        screen.findViewById(R.id.play).performClick();
        // The status changes at the click, before the player service has run.
        assertEquals("Streaming", text(screen, R.id.status_text));
        system.deliverStartedServices();
        system.idleFor(500);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertFalse(shown(screen, R.id.play));
        assertTrue(shown(screen, R.id.pause));
        // The total comes from the player's 120_000 ms duration once playing.
        assertEquals("2:00", text(screen, R.id.time_total));
        assertEquals("Streaming", text(screen, R.id.status_text));
        system.idleFor(3_000);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's progress is in milliseconds.
        assertEquals(3_000, seekBar.getProgress());
        assertEquals("0:03", text(screen, R.id.time_current));

        // A user change of the seek bar to 60_000 ms seeks the player to 60 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60_000, true);
        system.idle();
        assertEquals(60, audio.getCurrentPosition() / 1000);
        // Rewind goes back to the start of the episode.
        shadowOf(screen).clickMenuItem(R.id.rewind);
        system.idle();
        assertEquals(0, audio.getCurrentPosition() / 1000);
        assertEquals("0:00", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        system.deliverStartedServices();
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(screen, R.id.status_text));
        assertTrue(shown(screen, R.id.play));
        // While paused the current time blinks: it is hidden at 500 ms and shown again at 1 s.
        system.idleFor(500);
        assertFalse(shown(screen, R.id.time_current));
        system.idleFor(500);
        assertTrue(shown(screen, R.id.time_current));

        screen.findViewById(R.id.play).performClick();
        system.deliverStartedServices();
        assertEquals("Streaming", text(screen, R.id.status_text));
        // Stop clears the status and the seek bar and brings back the play button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        system.deliverStartedServices();
        assertEquals(PlayerState.Stopped, audio.getState());
        assertEquals("", text(screen, R.id.status_text));
        assertEquals(0, seekBar.getProgress());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void downloadAndPlayModeDownloadsFirstThenPlaysTheCachedFile() {
        // With this default play mode, play downloads the episode first.
        PreferenceManager.getDefaultSharedPreferences(system.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        Podcast27947_Episode screen = open(1).get();
        // Media info is registered for the cache's file path, so the player can play the
        // downloaded file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.createFileName(url(1))), new MediaInfo(120_000, 0));
        List<String> statuses = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
            }
        });

        screen.findViewById(R.id.play).performClick();
        system.deliverStartedServices();

        // 200_000 bytes shows as 200 kB through the platform's size formatter.
        assertTrue(statuses.toString(), statuses.contains("Downloading 200 kB of 200 kB"));
        // The bar's maximum is in kilobytes: 200_000 / 1024 truncates to 195.
        assertEquals(195, ((ProgressBar) screen.findViewById(R.id.download_progress)).getMax());
        // The bar is hidden once the download is done.
        assertFalse(shown(screen, R.id.download_progress));
        assertTrue(cache.isCached(url(1)));
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals("Playing", text(screen, R.id.status_text));
    }

    @Test
    public void optionsMenuDownloadsCancelsAndDeletesWhenEachApplies() {
        Podcast27947_Episode screen = open(1).get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.cancel_download).isVisible());

        // Slowed so the download is still running when the menu is checked and cancelled.
        server.chunkDelayMillis = 20;
        shadowOf(screen).clickMenuItem(R.id.download);
        FileDownloader downloader = system.service(FileDownloader.class);
        system.start(shadowOf(system.app).getNextStartedService(), false);
        system.waitFor(() -> cache.getItemStatus(url(1)) == CacheStatus.DOWNLOADING);
        // While downloading, the download item is hidden and the cancel item shown.
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.cancel_download).isVisible());
        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        system.start(shadowOf(system.app).getNextStartedService(), false);
        system.waitFor(() -> cache.getItemStatus(url(1)) == CacheStatus.CANCELLED);
        // Lets the downloader finish before the screen is checked.
        system.finishWork(downloader);
        assertEquals("Cancelled", text(screen, R.id.status_text));
        assertTrue(menu.findItem(R.id.download).isVisible());

        server.chunkDelayMillis = 0;
        shadowOf(screen).clickMenuItem(R.id.download);
        system.deliverStartedServices();
        assertTrue(cache.isCached(url(1)));
        assertEquals("Downloaded", text(screen, R.id.status_text));
        // A cached episode offers neither download nor cancel, only delete.
        assertFalse(menu.findItem(R.id.download).isVisible() || menu.findItem(R.id.cancel_download).isVisible());

        assertTrue(menu.findItem(R.id.delete).isVisible());
        File file = new File(cache.getFilePath(url(1)));
        shadowOf(screen).clickMenuItem(R.id.delete);
        // Deletion is checked by polling because it completes after the click.
        system.waitFor(() -> "Deleted".equals(text(screen, R.id.status_text)));
        assertFalse(file.exists() || cache.isCached(url(1)));
        assertTrue(menu.findItem(R.id.download).isVisible());
    }

    @Test
    public void goesToTheCurrentTrackSharesAndOpensPreferences() {
        open(1).get().findViewById(R.id.play).performClick();
        system.deliverStartedServices();
        system.idleFor(500);
        // Another episode's screen is opened while track 1 plays.
        Podcast27947_Episode screen = open(2).get();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        // Going to the current track switches this screen to the playing episode.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2", text(screen, R.id.title_text));

        playlist.getItem(1).artist = "Host";
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title, then the artist in parentheses, then the URI.
        assertEquals("Listening to Episode 2 (Host) " + url(1), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reopeningAnEpisodeShowsWhereItWasLeftAndPlaysOnFromThere() {
        ActivityController<Podcast27947_Episode> first = open(1);
        first.get().findViewById(R.id.play).performClick();
        system.deliverStartedServices();
        // 500 ms of preparation, then 42 s of playback before pausing.
        system.idleFor(42_500);
        first.get().findViewById(R.id.pause).performClick();
        first.pause().stop().destroy();
        // Another episode plays in between, so the player no longer holds track 1's position.
        ActivityController<Podcast27947_Episode> other = open(2);
        other.get().findViewById(R.id.play).performClick();
        system.deliverStartedServices();
        other.pause().stop().destroy();

        Podcast27947_Episode screen = open(1).get();
        // The saved 42_000 ms shows as 0:42.
        assertEquals("0:42", text(screen, R.id.time_current));
        screen.findViewById(R.id.play).performClick();
        // The play command asks the player to seek to the saved position.
        assertEquals(42_000, shadowOf(system.app).peekNextStartedService().getIntExtra("com.ElraVia.AnthonyRobbins.extra.SEEK_TO", 0));
        system.deliverStartedServices();
        system.idleFor(500);
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(42, audio.getCurrentPosition() / 1000);
    }

    @Test
    public void afterARestartTheEpisodeTappedInTheListShowsTheSavedCacheAndPlaysOnFromThere() throws Exception {
        // An earlier run saved the second episode paused at 1:35; this run's services start empty.
        String uri = system.app.getString(R.string.Podcast27947_base_url) + system.app.getResources().getStringArray(R.array.Podcast27947_files)[1];
        AudioCacheMap saved = new AudioCacheMap();
        // 95_425 ms is 95 s once the milliseconds are dropped, shown as 1:35.
        saved.setItemStatus(uri, 95_425, CacheStatus.PAUSED);
        try (DataOutputStream out = new DataOutputStream(system.app.openFileOutput("Podcast27947_cache.dat", 0))) {
            // Writes the map in the cache file format that the screen loads.
            saved.write(out);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(120_000, 500));
        // With no current playlist, the list activity loads, finds no saved file and expands from
        // the resources.
        Podcast27947_PlaylistManager.setCurrentPlaylist(null);
        ListView list = Robolectric.buildActivity(Podcast27947.class).setup().get().findViewById(R.id.episode_list);
        system.deliverStartedServices();
        // Tapping item 1 starts the screen with that index as its track.
        shadowOf(list).performItemClick(1);
        Podcast27947_Episode screen = Robolectric.buildActivity(Podcast27947_Episode.class, shadowOf(system.app).getNextStartedActivity()).setup().get();
        system.deliverStartedServices();

        assertEquals("1:35", text(screen, R.id.time_current));
        assertEquals("Paused", text(screen, R.id.status_text));
        screen.findViewById(R.id.play).performClick();
        system.deliverStartedServices();
        system.idleFor(500);
        // Play seeks to the saved position, 95 s.
        assertEquals(95, audio.getCurrentPosition() / 1000);
    }

    @Test
    public void atTheEndOfAnEpisodeTheNextOnePlaysAndTheScreenFollows() {
        // Track 1 is replaced by a 5 s episode with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(1)), new MediaInfo(5_000, 0));
        Podcast27947_Episode screen = open(1).get();
        screen.findViewById(R.id.play).performClick();
        system.deliverStartedServices();
        // This runs past the end of track 1, so playback has moved on to track 2.
        system.idleFor(5_500);

        assertEquals("Episode 3", text(screen, R.id.title_text));
        assertEquals("3 of 3", text(screen, R.id.track_text));
        assertTrue(audio.isPlaying());
        assertEquals(2, audio.currentTrackIndex);
        assertTrue(shown(screen, R.id.pause));
    }

    @Test
    public void withoutAnEpisodeToShowTheScreenStillTakesItsCache() {
        // No TRACK_INDEX extra is given, so there is no episode to show.
        Podcast27947_Episode screen = Robolectric.buildActivity(Podcast27947_Episode.class).setup().get();
        system.deliverStartedServices();
        // The download item stays hidden without an episode.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.download).isVisible());
    }

    @Test
    public void aLocalEpisodePlaysBeforeTheCacheServiceConnects() {
        // The only track is a local file path.
        String file = "/sdcard/Podcasts/episode1.mp3";
        Podcast27947_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("Podcast27947", "Podcast")
                .addTracks(new String[] {file}, new String[] {"Episode 1"}, new String[] {""}, new String[] {"audio"}).build());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(60_000, 0));
        // The cache service cannot be bound, so its connection never arrives.
        shadowOf(system.app).declareComponentUnbindable(new ComponentName(system.app, AudioCacheService.class));
        Podcast27947_Episode screen = open(0).get();
        screen.findViewById(R.id.play).performClick();
        system.deliverStartedServices();
        assertTrue(audio.isPlaying());
        // The player still plays the local file.
        assertEquals(file, audio.getCurrentItem().uri);
    }

    @Test
    public void aScreenStoppedBeforeItsServicesConnectLeavesNoBindingBehind() {
        // AudioService holds its own binding to the cache.
        List<?> bindings = new ArrayList<>(shadowOf(system.app).getBoundServiceConnections());
        Intent intent = new Intent(system.app, Podcast27947_Episode.class).putExtra("TRACK_INDEX", 1);
        // Stopped right after start, before any service connection is delivered.
        Robolectric.buildActivity(Podcast27947_Episode.class, intent).create().start().stop();
        // No binding from the screen remains afterwards.
        assertEquals(bindings, shadowOf(system.app).getBoundServiceConnections());
    }

    private String url(int track) {
        // The URI of the playlist item at this index.
        return playlist.getItem(track).uri;
    }

    /** Opens the episode as the list's tap does, and lets the screen's cache load. */
    private ActivityController<Podcast27947_Episode> open(int track) {
        Intent intent = new Intent(system.app, Podcast27947_Episode.class).putExtra("TRACK_INDEX", track);
        // setup runs the activity through create, start and resume.
        ActivityController<Podcast27947_Episode> controller = Robolectric.buildActivity(Podcast27947_Episode.class, intent).setup();
        system.deliverStartedServices();
        return controller;
    }

    private static String text(Podcast27947_Episode screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Podcast27947_Episode screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
