/*
 * Checks the episode list screen against the playlist manager. The first start finds no saved
 * file, so it expands the episodes from resource arrays and saves them. A later start, with the
 * in-memory playlist cleared, loads them back from that file. Tapping an episode starts the
 * episode screen at that index.
 */
package com.ElraVia.AnthonyRobbins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast27947Test {
    private final TestSystem system = new TestSystem();

    @Before
    public void forgetPlaylist() {
        // The current playlist is static, so it is reset so that each test starts as a first
        // launch.
        Podcast27947_PlaylistManager.setCurrentPlaylist(null);
    }

    private ListView startList() {
        Podcast27947 activity = Robolectric.buildActivity(Podcast27947.class).setup().get();
        // The services the activity asked for are run before the list is read, because the adapter
        // is filled only after the playlist manager finishes.
        system.deliverStartedServices();
        return (ListView) activity.findViewById(R.id.episode_list);
    }

    @Test
    public void firstStartExpandsAndSavesTheEpisodesAndALaterStartLoadsThem() {
        ListAdapter episodes = startList().getAdapter();
        String[] titles = system.app.getResources().getStringArray(R.array.Podcast27947_titles);
        assertEquals(titles.length, episodes.getCount());
        for (int i = 0; i < titles.length; ++i) {
            assertEquals(titles[i], episodes.getItem(i));
        }
        assertEquals(PlaylistStatus.SAVED, Podcast27947_PlaylistManager.getStatus(system.app));
        Playlist playlist = Podcast27947_PlaylistManager.getCurrentPlaylist();
        // Episode URIs are built from the base URL string resource plus each file name.
        assertEquals(system.app.getString(R.string.Podcast27947_base_url) + "episode1.mp3", playlist.getItem(0).uri);
        assertEquals(Podcast27947_Episode.class.getName(), playlist.ownerClassName);
        // The owner name only has to be part of the owner class name, not the whole name.
        assertTrue(Podcast27947_Episode.class.getName().contains(playlist.ownerName));

        // Only the in-memory playlist is dropped. The saved file remains, so the second start must
        // load it and end FRESH rather than SAVED.
        Podcast27947_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(titles.length, startList().getAdapter().getCount());
        assertEquals(PlaylistStatus.FRESH, Podcast27947_PlaylistManager.getStatus(system.app));
    }

    @Test
    public void tapOpensTheEpisodeScreenOnThatEpisode() {
        ListView list = startList();
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(system.app).getNextStartedActivity();
        assertEquals(Podcast27947_Episode.class.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing TRACK_INDEX extra fail the test instead of matching
        // position 0 by chance.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }
}
