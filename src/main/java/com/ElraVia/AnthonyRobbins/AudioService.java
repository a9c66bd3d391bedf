/*
 * Playback engine for a playlist: it owns one MediaPlayer at a time, built fresh for each track by
 * playTrack and thrown away by releasePlayer. Commands arrive through onStartCommand and the
 * public methods, and playback then advances through the player's prepared, completion and error
 * callbacks. setState is the one place that copies the state onto the playlist, mirrors it into
 * AudioCacheService's entry for the track and broadcasts STATE_CHANGED. While playing, a Handler
 * posts POSITION_CHANGED every second, and the cache service bound in onCreate decides whether a
 * track plays from a cached file.
 */
package com.ElraVia.AnthonyRobbins;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it holds with a MediaPlayer, one track at a time. Screens bind to it to read
 * its state and start it with the PLAY, PAUSE and STOP actions; it tells them what happens through
 * broadcasts. A track the audio cache holds is played from its file, any other one is streamed.
 */
public class AudioService extends Service {
	/**
	 * Preparing lasts from prepareAsync until onPrepared; only Paused lets a PLAY resume in place.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.ElraVia.AnthonyRobbins.audio.action.";
	private static final String BROADCAST_PREFIX = "com.ElraVia.AnthonyRobbins.broadcast.";
	private static final String EXTRA_PREFIX = "com.ElraVia.AnthonyRobbins.extra.";
	/** Milliseconds between two POSITION_CHANGED broadcasts while playing. */
	private static final int POSITION_INTERVAL = 1000;

	/** Set by the screen that hands over the playlist, so it knows the playlist as its own. */
	public int playerType;
	/**
	 * Stays -1 until a track is chosen, and returns to -1 when a different playlist is set.
	 */
	public int currentTrackIndex = -1;
	public PlayerState state = PlayerState.Stopped;

	private Playlist playlist;
	private MediaPlayer mediaPlayer;
	/** The item loaded into the player; stays after a stop so the screens can still name it. */
	private AudioItem loadedItem;
	/**
	 * True only between onPrepared and the next releasePlayer; the position, duration and seek
	 * methods act on the player only while it holds.
	 */
	private boolean prepared;
	/**
	 * Chosen anew for each track in playTrack; isStreaming and isPlayingCachedFile report it.
	 */
	private boolean playingCachedFile;
	/**
	 * Off by default, so the end of a track then stops playback and the service.
	 */
	private boolean autoPlay;
	/** Where to start once the player is prepared, since a player that is preparing can't seek. */
	private int pendingSeek;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private final Handler handler = new Handler();

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Without a binder of its own the cache is not known, and every track is streamed.
			if (service instanceof ServiceBinder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Until the service is connected again, every new track streams and markInCache does
			// nothing.
			audioCacheService = null;
		}
	};

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends on its own once playback leaves Playing; releasePlayer and
			// pausePlayback also remove a pending post.
			if (state == PlayerState.Playing && loadedItem != null) {
				Intent intent = newBroadcast("POSITION_CHANGED");
				intent.putExtra(EXTRA_PREFIX + "FILE", loadedItem.uri);
				intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition());
				sendBroadcast(intent);
				// Posts itself again, so one post from startPositionUpdates keeps broadcasts
				// coming every POSITION_INTERVAL.
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer player) {
			prepared = true;

			// Feeds often leave out the length, and the screen shows the total time from the
			// item, so the player's length fills the gap.
			if (loadedItem != null && loadedItem.duration <= 0 && player.getDuration() > 0) {
				// Milliseconds to seconds by integer division: 61500 becomes 61.
				loadedItem.duration = player.getDuration() / 1000;
			}
			if (pendingSeek > 0) {
				// Applied before start, so playback begins at the requested spot; a target of 0
				// needs no seek.
				player.seekTo(pendingSeek);
				pendingSeek = 0;
			}
			player.start();
			// The state turns Playing only after start, so STATE_CHANGED and the cache entry
			// follow a running player.
			setState(PlayerState.Playing);
			startPositionUpdates();

			Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
			// Carries the item after its duration may have been filled in above.
			intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", loadedItem);
			sendBroadcast(intent);
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player) {
			// For the last track of a five-item list, 4 + 1 = 5 is not below size, so playback
			// stops.
			int nextIndex = currentTrackIndex + 1;

			if (autoPlay && playlist != null && nextIndex < playlist.size()) {
				// playTrack releases this finished player and, since state is still Playing, marks
				// the finished item Stopped in the cache first.
				playTrack(nextIndex, 0);

				Intent intent = newBroadcast("TRACK_CHANGED");
				intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", nextIndex);
				sendBroadcast(intent);
			}
			else {
				stopPlayback();
				// With nothing left to play the service asks to end; screens still bound keep it
				// alive until they unbind.
				stopSelf();
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
			failPlayback();
			// Handled here, so the player does not report a completion as well.
			return true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// Bound the way the episode screen binds it; START asks nothing of the cache service.
		Intent intent = new Intent("com.ElraVia.AnthonyRobbins.AudioCache.action.START", null, this, AudioCacheService.class);
		// Bound for the service's whole life; the flag records whether bindService succeeded, so
		// onDestroy unbinds only then.
		cacheServiceBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
	} // End of onCreate() method ////////////////////////////////////////////

	@Override
	public void onDestroy() {
		// Releasing first also cancels the position updates before the state is forced to Stopped.
		releasePlayer();
		state = PlayerState.Stopped;

		if (playlist != null) {
			// Set directly, not through setState, so no broadcast or cache update goes out while
			// the service is destroyed.
			playlist.state = PlayerState.Stopped;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		super.onDestroy();
	} // End of onDestroy() method ////////////////////////////////////////////

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder around this instance, through which screens read state and
		// call the public methods.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated like one with no action.
		String action = (intent != null) ? intent.getAction() : null;

		if ((ACTION_PREFIX + "PLAY").equals(action)) {
			// Without a TRACK_INDEX extra the playlist's selected track plays; with no playlist
			// the index is -1 and playTrack sends ERROR.
			int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : -1);
			// PLAYER_TYPE keeps its last value when the extra is absent.
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			int seekPosition = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", 0);
			AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
			// Index and URI must both match, since the same index in a reloaded list may hold
			// another episode.
			boolean sameTrack = (item != null && trackIndex == currentTrackIndex && item.isSameAs(loadedItem));

			if (sameTrack && state == PlayerState.Paused) {
				resumePlayback();
			}
			else if (!sameTrack || state == PlayerState.Stopped) {
				// A track already preparing or playing goes on as it is; a second PLAY for it,
				// such as the one a finished download sends, would only restart it.
				playTrack(trackIndex, seekPosition);
			}
		}
		else if ((ACTION_PREFIX + "PAUSE").equals(action)) {
			// Does nothing unless playing, so a PAUSE during preparation is dropped.
			pausePlayback();
		}
		else if ((ACTION_PREFIX + "STOP").equals(action)) {
			stopPlayback();
			stopSelf();
		}
		// START only brings the service up for a screen to bind to.
		return START_NOT_STICKY;
	} // End of onStartCommand() method ////////////////////////////////////////////

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * A playlist other than the one playing ends its playback, so the old playlist is left
	 * Stopped; the same list again (perhaps reloaded as a new instance) plays on.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		// The very same instance: nothing changes, not even the state copied onto it.
		if (newPlaylist == playlist) {
			return;
		}
		// isSameAs recognises a reloaded instance of the same list, which takes the else branch
		// and keeps playing.
		if (playlist != null && !playlist.isSameAs(newPlaylist)) {
			stopPlayback();
			// The old track's index would name a track of the new list that never played.
			currentTrackIndex = -1;
			loadedItem = null;
		}
		else if (newPlaylist != null && currentTrackIndex != -1) {
			// Carries the playing index over, so the reloaded list selects the track that is
			// playing.
			newPlaylist.selectTrack(currentTrackIndex);
		}
		playlist = newPlaylist;

		if (playlist != null) {
			// The new list shows the service's state at once, for example Playing after a reload.
			playlist.state = state;
		}
	} // End of setPlaylist() method ////////////////////////////////////////////

	public int getPlayerType() {
		return playerType;
	}

	public PlayerState getState() {
		return state;
	}

	/** The item loaded into the player, or before any the playlist's selected one. */
	public AudioItem getCurrentItem() {
		if (loadedItem != null) {
			return loadedItem;
		}
		// Used before any track was loaded, so the screens can name the selected track.
		return (playlist != null) ? playlist.getCurrentItem() : null;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		// True while preparing too, so a track still buffering from the network counts as
		// streaming.
		return state != PlayerState.Stopped && !playingCachedFile;
	}

	public boolean isPlayingCachedFile() {
		return state != PlayerState.Stopped && playingCachedFile;
	}

	/** Milliseconds. */
	public int getCurrentPosition() {
		return (prepared && mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
	}

	/** Milliseconds. */
	public int getDuration() {
		return (prepared && mediaPlayer != null) ? mediaPlayer.getDuration() : 0;
	}

	public void seekTo(int milliseconds) {
		if (prepared && mediaPlayer != null) {
			// Only a prepared player seeks; while preparing the spot is kept for onPrepared, and
			// in any other state the call is dropped.
			mediaPlayer.seekTo(milliseconds);
		}
		else if (state == PlayerState.Preparing) {
			pendingSeek = milliseconds;
		}
	} // End of seekTo() method ////////////////////////////////////////////

	/** With autoplay on, the end of a track starts the next one of the playlist. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	private void playTrack(int trackIndex, int seekPosition) {
		// When selectTrack refuses the index, ERROR is sent and the current player is left as it
		// is.
		if (playlist == null || !playlist.selectTrack(trackIndex)) {
			sendBroadcast(newBroadcast("ERROR"));
			return;
		}
		// The old player goes before the new one is built; releasing it also stops the position
		// loop.
		releasePlayer();

		// The track playing so far ends here, in the cache as well.
		if (state != PlayerState.Stopped) {
			// loadedItem still holds the previous item here, before it is replaced below.
			markInCache(loadedItem, PlayerState.Stopped);
		}
		AudioItem item = playlist.getItem(trackIndex);
		currentTrackIndex = trackIndex;
		loadedItem = item;
		// The seek target waits for onPrepared, as seekTo does during preparation.
		pendingSeek = seekPosition;

		// The cache's record alone is not enough: the file may have been removed behind its back.
		String cachedPath = (audioCacheService != null && audioCacheService.isCached(item.uri)) ? audioCacheService.getFilePath(item.uri) : null;
		// A cache entry whose file no longer exists on disk plays from item.uri instead.
		playingCachedFile = (cachedPath != null && cachedPath.length() > 0 && new File(cachedPath).exists());

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());
		// The listeners are attached before preparation starts, so neither the prepared nor the
		// error callback can be missed.
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);

		try {
			mediaPlayer.setDataSource(playingCachedFile ? cachedPath : item.uri);
			// Preparing a stream waits on the network, so it must not hold up the main thread.
			mediaPlayer.prepareAsync();
			// Preparing is announced only once prepareAsync has been accepted; a throw goes
			// straight to failPlayback instead.
			setState(PlayerState.Preparing);
		}
		catch (IOException | RuntimeException e) {
			// A source that can't be played (a bad address, an unknown format) ends the track,
			// never the app.
			failPlayback();
		}
	} // End of playTrack() method ////////////////////////////////////////////

	private void pausePlayback() {
		if (state == PlayerState.Playing) {
			mediaPlayer.pause();
			handler.removeCallbacks(positionUpdater);
			setState(PlayerState.Paused);
		}
	} // End of pausePlayback() method ////////////////////////////////////////////

	private void resumePlayback() {
		// Continues from where the pause left off; position broadcasts resume after one interval.
		mediaPlayer.start();
		setState(PlayerState.Playing);
		startPositionUpdates();
	} // End of resumePlayback() method ////////////////////////////////////////////

	private void stopPlayback() {
		releasePlayer();

		// An already stopped service sends no second STATE_CHANGED.
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
	} // End of stopPlayback() method ////////////////////////////////////////////

	private void failPlayback() {
		releasePlayer();
		// ERROR goes last: a screen shows the stop's status first, and the error then stays.
		setState(PlayerState.Stopped);
		sendBroadcast(newBroadcast("ERROR"));
	} // End of failPlayback() method ////////////////////////////////////////////

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		// Cleared before the release, so the getters stop querying the player first.
		prepared = false;

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	} // End of releasePlayer() method ////////////////////////////////////////////

	private void startPositionUpdates() {
		// Removing first keeps a single loop running when onPrepared or a resume posts again.
		handler.removeCallbacks(positionUpdater);
		handler.postDelayed(positionUpdater, POSITION_INTERVAL);
	} // End of startPositionUpdates() method ////////////////////////////////////////////

	/** The playlist carries the state too, since a screen judges a playlist it is not bound to. */
	private void setState(PlayerState newState) {
		state = newState;

		if (playlist != null) {
			playlist.state = newState;
		}
		// Uses loadedItem as it stands now, so playTrack sets the item before moving to Preparing.
		markInCache(loadedItem, newState);

		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		// May be null, for instance after a different playlist cleared loadedItem.
		intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", loadedItem);
		sendBroadcast(intent);
	} // End of setState() method ////////////////////////////////////////////

	/**
	 * The episode screen shows the cache's status of a playing episode (Streaming or Playing) and
	 * offers streaming by it, and only this service knows which it is, so the item's cache entry
	 * follows the player. A download under way keeps its status: it says more.
	 */
	private void markInCache(AudioItem item, PlayerState playerState) {
		if (audioCacheService == null || item == null) {
			return;
		}
		CacheItem.CacheStatus current = audioCacheService.getItemStatus(item.uri);

		if (current == CacheItem.CacheStatus.QUEUED || current == CacheItem.CacheStatus.DOWNLOADING) {
			return;
		}
		switch (playerState) {
			case Playing:
				// Only playingCachedFile decides here: a file played from the cache is PLAYING,
				// anything else STREAMING.
				audioCacheService.setItemStatus(item.uri, playingCachedFile ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
				break;
			case Paused:
				audioCacheService.setItemStatus(item.uri, CacheItem.CacheStatus.PAUSED);
				break;
			case Stopped:
				audioCacheService.setItemStatus(item.uri, CacheItem.CacheStatus.STOPPED);
				break;
			default:
				// Preparing leaves the status to the screen, which shows Buffering meanwhile.
				break;
		}
	} // End of markInCache() method ////////////////////////////////////////////

	private static Intent newBroadcast(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	} // End of newBroadcast() method ////////////////////////////////////////////
} // End of AudioService class ////////////////////////////////////////////
