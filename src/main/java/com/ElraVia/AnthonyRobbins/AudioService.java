package com.ElraVia.AnthonyRobbins;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: signatures only, to be written for real.
public class AudioService extends Service {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	public int playerType;
	public int currentTrackIndex = -1;
	public PlayerState state = PlayerState.Stopped;

	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public int getPlayerType() { return playerType; }
	public PlayerState getState() { return state; }
	public AudioItem getCurrentItem() { return null; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isPrepared() { return false; }
	public boolean isStreaming() { return false; }
	public boolean isPlayingCachedFile() { return false; }
	/** Milliseconds. */
	public int getCurrentPosition() { return 0; }
	/** Milliseconds. */
	public int getDuration() { return 0; }
	public void seekTo(int milliseconds) { }
	public void setAutoPlay(boolean autoPlay) { }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
