/*
 * Shows the podcast's episodes in a list once the playlist manager service has a playlist.
 * onCreate registers a receiver and then asks the manager to load the saved playlist file; the
 * manager answers by broadcast. When loading fails, the receiver builds an empty playlist header
 * and stores it as the manager's current playlist. It then asks the manager to fill that header
 * from the resource arrays and save it to the same file. A loaded or an expanded playlist both end
 * in showEpisodes, whose tap handler opens the episode screen by list position.
 */
package com.ElraVia.AnthonyRobbins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The podcast's episode list, parent of Podcast27947_Episode. It asks
 * Podcast27947_PlaylistManager for the saved playlist, has it expanded from the resource arrays
 * and saved when there is none to load, and lists the episodes; a tap opens one.
 */
public class Podcast27947 extends AndromoActivity {
	/**
	 * Serves as both the playlist's id and its owner name, so the two stay equal.
	 */
	private static final String PLAYLIST_ID = "Podcast27947";
	/**
	 * The playlist is loaded from and saved to this one name, so a playlist saved after expanding
	 * is what the next load finds.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast27947_playlist.dat";

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the not-loaded action expands; the loaded and expanded actions both fall to the
			// else branch and show the current playlist.
			if (Podcast27947_PlaylistManager.LOCAL_BROADCAST_PLAYLIST_NOT_LOADED_STRING.equals(intent.getAction())) {
				// Not found, stale or unreadable: the manager expands from the header it is given.
				Playlist.Expander header = new Playlist.Expander(PLAYLIST_ID,
																 getString(R.string.Podcast27947_activity_title));
				header.baseUrl = getString(R.string.Podcast27947_base_url);
				// The header reaches the manager only through this static, so it is set before the
				// expand service starts.
				Podcast27947_PlaylistManager.setCurrentPlaylist(header.build());

				Intent expandIntent = new Intent(Podcast27947_PlaylistManager.ACTION_EXPAND, null,
												 Podcast27947.this, Podcast27947_PlaylistManager.class);
				expandIntent.putExtra(Podcast27947_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast27947_files);
				expandIntent.putExtra(Podcast27947_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast27947_titles);
				expandIntent.putExtra(Podcast27947_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast27947_descriptions);
				expandIntent.putExtra(Podcast27947_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast27947_track_types);
				expandIntent.putExtra(Podcast27947_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
				// Saving after expanding means later launches take the loaded branch instead of
				// expanding again.
				expandIntent.putExtra(Podcast27947_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expandIntent);
			}
			else {
				// The list is shown again on every loaded or expanded broadcast that arrives while
				// the receiver is registered.
				showEpisodes(Podcast27947_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast27947_activity_title);

		// The receiver is registered before the load request starts, so an answer from the service
		// cannot arrive before there is a receiver for it.
		IntentFilter filter = new IntentFilter(Podcast27947_PlaylistManager.LOCAL_BROADCAST_PLAYLIST_LOADED_STRING);
		filter.addAction(Podcast27947_PlaylistManager.LOCAL_BROADCAST_PLAYLIST_NOT_LOADED_STRING);
		filter.addAction(Podcast27947_PlaylistManager.LOCAL_BROADCAST_PLAYLIST_EXPANDED_STRING);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// RECEIVER_NOT_EXPORTED and the three-argument overload exist from API 33.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(playlistReceiver, filter);
		}

		Intent loadIntent = new Intent(Podcast27947_PlaylistManager.ACTION_LOAD, null,
									   this, Podcast27947_PlaylistManager.class);
		loadIntent.putExtra(Podcast27947_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		startService(loadIntent);
	} // End of onCreate() method ////////////////////////////////////////////

	@Override
	protected void onDestroy() {
		// Undoes the registration from onCreate, so no broadcast reaches a destroyed activity.
		unregisterReceiver(playlistReceiver);
		super.onDestroy();
	} // End of onDestroy() method ////////////////////////////////////////////

	private void showEpisodes(Playlist playlist) {
		// The episode screen adopts the player's playlist by these, so neither may be null.
		playlist.ownerClassName = Podcast27947_Episode.class.getName();
		playlist.ownerName = PLAYLIST_ID;

		// Titles are copied in playlist order, so a row's position equals its track index in the
		// playlist.
		String[] titles = new String[playlist.size()];
		for (int i = 0; i < titles.length; ++i) {
			titles[i] = playlist.getItem(i).title;
		}
		ListView listView = findViewById(R.id.episode_list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Podcast27947.this, Podcast27947_Episode.class);
				// The list position is passed as the track index, which relies on the order kept
				// above.
				intent.putExtra("TRACK_INDEX", position);
				startActivity(intent);
			}
		});
	} // End of showEpisodes() method ////////////////////////////////////////////

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_episode_list);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27947_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}
} // End of Podcast27947 class ////////////////////////////////////////////
