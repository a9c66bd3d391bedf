/*
 * Hosts the podcast settings screen. onCreate installs the layout, puts a
 * PodcastPreferencesFragment in its content container and makes the toolbar the action bar, with
 * an Up button that closes the activity. The static getPlayMode lets other code read the chosen
 * default play mode from the same default shared preferences that the fragment edits, without this
 * activity running.
 */
package com.ElraVia.AnthonyRobbins;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
/**
	 * @param context
	 * @return PlaybackMode, the default play mode stored in the preferences,
	 *         STREAM if there are no preferences.
	 */
	public static PlaybackMode getPlayMode(Context context) {
		// STREAM is returned when no preferences object is available, and the getString default
		// also falls back to STREAM's name when the key was never saved.
		PlaybackMode result = PlaybackMode.STREAM;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			// The stored text must be a PlaybackMode constant name, because valueOf throws
			// IllegalArgumentException for any other string; the key matches the list preference
			// that the fragment shows.
			result =
					PlaybackMode.valueOf(sharedPreferences.getString(
							"DEFAULT_PLAY_MODE",
							PlaybackMode.STREAM.name()));
		}

		return result;
	}

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);

		// replace is used instead of add, so a recreated activity swaps the restored fragment for
		// a new one rather than stacking a second one on top of it.
		getSupportFragmentManager().beginTransaction()
								   .replace(R.id.podcast_pref_content, 
											new PodcastPreferencesFragment())
								   .commit();

		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		// The Up button enabled here reports the android.R.id.home item, which
		// onOptionsItemSelected answers by finishing the activity.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	} // End of onCreate() method ////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	} // End of onOptionsItemSelected() method ///////////////////////////////////////

	@Override
	protected void onResume() {
		super.onResume();
	} // End of onResume() method ////////////////////////////////////////////////

	@Override
	protected void onStart() {
		super.onStart();

	} // End of onStart() method ///////////////////////////////////////

	@Override
	protected void onStop() {
		super.onStop();
		AdLoader.onActivityStopped(this);
	} // End of onStop() method ///////////////////////////////////////
} // End of PodcastPreferences class //////////////////////////////////////////////////////////
