/*
 * Checks the podcast preferences screen, which holds one play-mode preference. The shown summary
 * and the stored value go through PodcastPreferences.getPlayMode. Choosing an entry from the list
 * dialog stores the mode and updates the summary. The Up action closes the screen.
 */
package com.ElraVia.AnthonyRobbins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void choosingThePlayModeStoresItAndTheSummaryFollows() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // The preference views are added by work posted to the main looper, so it is run before
        // the view tree is read.
        shadowOf(screen.getMainLooper()).idle();
        assertEquals("Preferences", screen.getActionBar().getTitle().toString());

        // The path runs from the content container to the list of preferences and then to the
        // first preference row. That row's first child is the title and its second child is the
        // summary.
        ViewGroup preferenceView = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.podcast_pref_content)).getChildAt(0)).getChildAt(0);
        assertEquals("Play mode", ((TextView) preferenceView.getChildAt(0)).getText().toString());
        TextView summary = (TextView) preferenceView.getChildAt(1);
        assertEquals("Stream", summary.getText().toString());
        // With nothing stored, the mode defaults to STREAM.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlayMode(screen));

        preferenceView.performClick();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 1 of the dialog's list is the download-then-play choice. The looper is run again
        // because the summary is refreshed by posted work.
        shadowOf(choices.getListView()).performItemClick(1);
        shadowOf(screen.getMainLooper()).idle();

        assertEquals("Download, then play", summary.getText().toString());
        assertEquals(PlaybackMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlayMode(screen));
    }

    @Test
    public void upClosesTheScreen() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // android.R.id.home is the id the action bar's Up button sends.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
