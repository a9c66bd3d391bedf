package com.ElraVia.AnthonyRobbins;

/**
 * How the episode screen's play button gets an episode that is not cached yet. The names are the
 * values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackMode {
	/** Play straight from the network. */
	STREAM,
	/** Download the episode into the audio cache first, then play the cached file. */
	DOWNLOAD_AND_PLAY
} // End of PlaybackMode enum ////////////////////////////////////////////////
