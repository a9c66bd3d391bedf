package com.ElraVia.AnthonyRobbins;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;

// SKELETON: signatures only, to be written for real.
public class Playlist {
	public String id;
	public String title;
	public String baseUrl;
	public String imageUrl;
	public String author;
	public String category;
	public String ownerClassName;
	public String ownerName;
	public volatile AudioService.PlayerState state = AudioService.PlayerState.Stopped;

	public Playlist(Loader loader, Context context) {
	}

	public int size() { return 0; }
	public AudioItem getItem(int index) { return null; }
	public int getCurrentIndex() { return -1; }
	public AudioItem getCurrentItem() { return null; }
	public boolean selectTrack(int index) { return false; }
	public boolean isSameAs(Playlist other) { return false; }

	public static class Loader {
		public enum State { CREATED, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile State state = State.CREATED;
		public long timestampMillis;

		public Loader() { }
		public Loader(Playlist playlist) { }
		public void load(Context context, String filename) throws IOException { }
		public void write(DataOutputStream out) throws IOException { }
		public boolean isCancelled() { return state == State.CANCELLED; }
	}

	public static class Expander {
		public enum State { CREATED, EXPANDING, EXPANDED, CANCELLED }

		public volatile State state = State.CREATED;
		public String baseUrl;
		public String imageUrl;
		public String author;
		public String category;

		public Expander(String id, String title) { }
		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
		public Playlist build() { return null; }
		public void cancel() { state = State.CANCELLED; }
		public boolean isCancelled() { return state == State.CANCELLED; }
	}
}
