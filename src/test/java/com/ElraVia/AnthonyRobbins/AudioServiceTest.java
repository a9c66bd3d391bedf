/*
 * Robolectric tests of the audio player service: streaming from a seek point, pause and resume,
 * playing a cached file, moving to the next track with autoplay, and stopping on errors. Each test
 * gives the service a two-track playlist and registers fake media with ShadowMediaPlayer, so no
 * network is used. It then sends command intents, advances the clock and checks the recorded
 * broadcasts and the playlist's state.
 */
package com.ElraVia.AnthonyRobbins;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;

import com.ElraVia.AnthonyRobbins.AudioService.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.ElraVia.AnthonyRobbins.extra.";
    private static final String BROADCAST = "com.ElraVia.AnthonyRobbins.broadcast.";
    /**
     * Nothing listens at these addresses; the player only sees the media info registered for them.
     */
    private static final String FIRST = "http://127.0.0.1:9/one.mp3";
    private static final String SECOND = "http://127.0.0.1:9/two.mp3";

    private final TestSystem system = new TestSystem();
    private List<Intent> broadcasts;
    private Playlist playlist;

    @Before
    public void setUp() {
        playlist = new Playlist.Expander("podcast", "Podcast").addTracks(new String[] {FIRST, SECOND},
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build();
        // Records the player's broadcasts in order for the helpers below.
        broadcasts = system.record(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED",
                BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR", BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
    }

    @Test
    public void streamsFromTheSeekPointPausesResumesAndStops() {
        // A 90 s episode that takes 500 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new MediaInfo(90_000, 500));
        AudioService service = system.service(AudioService.class);
        service.setPlaylist(playlist);

        system.start(command("PLAY").putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYER_TYPE", 2)
                .putExtra(EXTRA + "SEEK_TO", 30_000), false);
        // Still preparing right after the command, since preparation takes 500 ms of clock time.
        assertEquals(PlayerState.Preparing, playlist.state);
        system.idleFor(500);
        assertTrue(service.isPlaying() && service.isStreaming() && !service.isPlayingCachedFile());
        // The duration is stored on the item in seconds: 90_000 ms gives 90.
        assertEquals(90, playlist.getItem(0).duration);
        assertEquals(0, playlist.getCurrentIndex());
        system.idleFor(2_000);
        Intent position = last("POSITION_CHANGED");
        assertEquals(FIRST, position.getStringExtra(EXTRA + "FILE"));
        // Started at 30_000 ms and played for 2 s, so the position is 32_000.
        assertEquals(32_000, position.getIntExtra(EXTRA + "SEEK_POSITION", 0));

        system.start(command("PAUSE"), false);
        system.idleFor(5_000);
        // Paused for 5 s of clock time, the position does not move.
        assertEquals(32_000, service.getCurrentPosition());
        system.start(command("PLAY").putExtra(EXTRA + "TRACK_INDEX", 0), false);
        system.idleFor(1_000);
        // Resuming continues from 32_000, so 1 s later the position is 33_000.
        assertEquals(33_000, service.getCurrentPosition());
        system.start(command("STOP"), false);

        assertEquals(asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        Intent stateChanged = last("STATE_CHANGED");
        // The player type given with the first play command is still reported at stop.
        assertEquals(2, stateChanged.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals(FIRST, ((AudioItem) stateChanged.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals(PlayerState.Stopped, playlist.state);
        assertEquals("One", ((AudioItem) last("NOW_PLAYING_TEXT_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);
    }

    @Test
    public void playsTheCachedFileThenTheNextEpisodeWithAutoplayAndStopsAtTheEnd() throws Exception {
        // The cache service is answered for its START intent, so the player service can reach it.
        AudioCacheService cache = system.service(AudioCacheService.class, "com.ElraVia.AnthonyRobbins.AudioCache.action.START");
        File file = new File(system.app.getFilesDir(), "one.mp3");
        // An empty file is enough, because its playback comes from the media info registered for
        // its path.
        assertTrue(file.createNewFile());
        cache.setItemPath(FIRST, file.getPath());
        cache.setItemComplete(FIRST, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(3_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new MediaInfo(2_000, 0));
        AudioService service = system.service(AudioService.class);
        system.idle();
        service.setPlaylist(playlist);
        service.setAutoPlay(true);

        system.start(command("PLAY").putExtra(EXTRA + "TRACK_INDEX", 0), false);
        // The first track has a complete cached file, so it plays from the file rather than the
        // stream.
        assertTrue(service.isPlaying() && service.isPlayingCachedFile());
        system.idleFor(3_000);
        // After its 3 s the first track ends and autoplay moves to track 1, which has no cached
        // file and streams.
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming());
        system.idleFor(2_000);

        // After the second track's 2 s there is no next track, so the player stops.
        assertEquals(PlayerState.Stopped, service.getState());
        // Each track goes through Preparing and Playing before the final Stopped.
        assertEquals(asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
    }

    @Test
    public void aSourceThatCannotBePlayedBroadcastsAnErrorAndStops() {
        AudioService service = system.service(AudioService.class);
        service.setPlaylist(playlist);
        // No media info is registered for the first track in this test, so the play fails at once
        // with one error broadcast.
        system.start(command("PLAY").putExtra(EXTRA + "TRACK_INDEX", 0), false);
        assertEquals(1, count("ERROR"));
        assertEquals(PlayerState.Stopped, service.getState());

        MediaInfo failing = new MediaInfo(60_000, 0);
        // Playback of the second track starts and then fails after 1 s.
        failing.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), failing);
        system.start(command("PLAY").putExtra(EXTRA + "TRACK_INDEX", 1), false);
        assertTrue(service.isPlaying());
        system.idleFor(1_000);
        assertEquals(2, count("ERROR"));
        // After the error the player is neither playing nor prepared, and the playlist's state is
        // Stopped.
        assertFalse(service.isPlaying() || service.isPrepared());
        assertEquals(PlayerState.Stopped, playlist.state);
    }

    private Intent command(String action) {
        return new Intent("com.ElraVia.AnthonyRobbins.audio.action." + action, null, system.app, AudioService.class);
    }

    private List<String> states() {
        // Collects the STATE extra of each state change, in broadcast order.
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private Intent last(String name) {
        // The last broadcast with this action, or null.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) found = intent;
        }
        return found;
    }

    private int count(String name) {
        int count = 0;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) count++;
        }
        return count;
    }
}
