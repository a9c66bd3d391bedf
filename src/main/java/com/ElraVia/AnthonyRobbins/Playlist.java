/*
 * Holds an ordered track list and a current index, plus two helpers that build instances: Loader
 * writes a playlist to a versioned binary file and reads it back, and Expander assembles one from
 * parallel string arrays. Each helper has a volatile state that another thread may set to
 * CANCELLED. Their workers check it between tracks and give up without a result, and neither load
 * nor the Expander's own moves ever replace a cancel. Copies count as the same playlist when their
 * ids match.
 */
package com.ElraVia.AnthonyRobbins;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A podcast's tracks with a header and a current track. Podcast27947_PlaylistManager loads one
 * from its file with a Loader, or expands one from resource arrays with an Expander, and saves it
 * with a Loader; the episode screen and AudioService share the instance.
 */
public class Playlist {
	public String id;
	public String title;
	public String baseUrl;
	public String imageUrl;
	public String author;
	public String category;
	/** The episode screen adopts the player's playlist when its class name equals this. */
	public String ownerClassName;
	/** ... or when its class name contains this. */
	public String ownerName;
	/** Kept up to date by AudioService while it plays this playlist. */
	public volatile AudioService.PlayerState state = AudioService.PlayerState.Stopped;

	/**
	 * Filled only by load, the copy constructor and the Expander; other classes reach the tracks
	 * only through getItem.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no track is selected; selectTrack is the only way to change it, so a new, loaded or
	 * copied playlist starts at -1.
	 */
	private int currentIndex = -1;

	/**
	 * Private, so other classes get a playlist only through a Loader or an Expander.
	 */
	private Playlist() {
	} //end of ..() constructor

	/**
	 * Builds the playlist a Loader has read; the loaded data needs nothing of the context.
	 */
	public Playlist(Loader loader, Context context) {
		// The Loader must have finished load or been built around a playlist; otherwise its
		// playlist is null and this line throws NullPointerException.
		Playlist loaded = loader.playlist;
		id = loaded.id;
		title = loaded.title;
		baseUrl = loaded.baseUrl;
		imageUrl = loaded.imageUrl;
		author = loaded.author;
		category = loaded.category;
		ownerClassName = loaded.ownerClassName;
		ownerName = loaded.ownerName;
		// The AudioItem objects are shared with the loaded copy, not cloned.
		items.addAll(loaded.items);
	} //end of ..(Loader, Context) constructor

	public int size() {
		return items.size();
	} // End of size() method ////////////////////////////////////////////

	/**
	 * Returns null outside the list, -1 (no track selected yet) included.
	 */
	public AudioItem getItem(int index) {
		return ((index >= 0) && (index < items.size())) ? items.get(index) : null;
	} // End of getItem() method ////////////////////////////////////////////

	public int getCurrentIndex() {
		return currentIndex;
	} // End of getCurrentIndex() method ////////////////////////////////////////////

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	} // End of getCurrentItem() method ////////////////////////////////////////////

	/**
	 * Leaves the current track as it is and returns false when the index is outside the list.
	 */
	public boolean selectTrack(int index) {
		if ((index < 0) || (index >= items.size())) {
			return false;
		}
		currentIndex = index;
		return true;
	} // End of selectTrack() method ////////////////////////////////////////////

	/**
	 * A loaded, expanded or saved copy of a playlist is the same playlist: the id decides.
	 */
	public boolean isSameAs(Playlist other) {
		// Two playlists whose ids are null are never the same, not even one object compared with
		// itself.
		return (other != null) && (id != null) && id.equals(other.id);
	} // End of isSameAs() method ////////////////////////////////////////////

	/**
	 * Reads a playlist from an app-private file (load) or writes one (write). The manager sets
	 * state directly: SAVING and SAVED or FAILED around write, and CANCELLED from the main thread
	 * while load runs on its worker thread.
	 */
	public static class Loader {
		/**
		 * load starts only from CREATED, so each Loader loads at most once.
		 */
		public enum State { CREATED, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/** Marks the file as a playlist, so another file read by mistake is an error, not a list. */
		private static final int FILE_MAGIC = 0x504C5354;
		/**
		 * load refuses any other version, so a change to the layout written below needs a new
		 * number.
		 */
		private static final int FILE_VERSION = 1;

		/**
		 * load moves state only by compare-and-set, so a CANCELLED written by the manager at any
		 * moment is never overwritten.
		 */
		private static final AtomicReferenceFieldUpdater<Loader, State> STATE_UPDATER =
				AtomicReferenceFieldUpdater.newUpdater(Loader.class, State.class, "state");

		public volatile State state = State.CREATED;
		/** When the playlist was written: set by write, read back by load. */
		public long timestampMillis;

		private Playlist playlist;

		public Loader() {
		} //end of ..() constructor

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		} //end of ..(Playlist) constructor

		/**
		 * Reads the named app-private file. A missing file throws FileNotFoundException, a damaged
		 * one IOException; a cancelled load returns early, leaving state CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException {
			// A second call, or one made after a cancel, returns without reading or throwing.
			if (!STATE_UPDATER.compareAndSet(this, State.CREATED, State.LOADING)) {
				return;
			}
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				if ((in.readInt() != FILE_MAGIC) || (in.readInt() != FILE_VERSION)) {
					throw new IOException("Not a playlist file: " + filename);
				}
				Playlist loaded = new Playlist();
				long writtenMillis = in.readLong();
				loaded.id = readString(in);
				loaded.title = readString(in);
				loaded.baseUrl = readString(in);
				loaded.imageUrl = readString(in);
				loaded.author = readString(in);
				loaded.category = readString(in);
				loaded.ownerClassName = readString(in);
				loaded.ownerName = readString(in);
				int count = in.readInt();
				// A count of zero is accepted and gives an empty playlist.
				if (count < 0) {
					throw new IOException("Negative track count in " + filename);
				}
				for (int i = 0; i < count; ++i) {
					// On cancel the tracks read so far are dropped, playlist and timestampMillis
					// stay unset, and state stays CANCELLED.
					if (isCancelled()) {
						return;
					}
					// Java evaluates arguments left to right, so the four strings are read as uri,
					// title, description and trackType, the order write puts them in.
					AudioItem item = new AudioItem(readString(in), readString(in),
												   readString(in), readString(in));
					item.subtitle = readString(in);
					item.artist = readString(in);
					item.date = readString(in);
					item.duration = in.readInt();
					loaded.items.add(item);
				}
				// Results are set before state moves to LOADED, so a thread that sees LOADED
				// through the volatile field also sees them.
				playlist = loaded;
				timestampMillis = writtenMillis;
				// If a cancel came after the last track, this compare fails and state stays
				// CANCELLED even though the data is set.
				STATE_UPDATER.compareAndSet(this, State.LOADING, State.LOADED);
			}
			catch (IOException ioe) {
				// Only LOADING turns into FAILED; a load that is cancelled and then fails stays
				// CANCELLED but still throws.
				STATE_UPDATER.compareAndSet(this, State.LOADING, State.FAILED);
				throw ioe;
			}
			finally {
				if (in != null) {
					in.close();
				}
			}
		} // End of load() method ////////////////////////////////////////////

		/**
		 * Writes the playlist in the order load reads it, stamped with the time of writing.
		 */
		public void write(DataOutputStream out) throws IOException {
			// The stamp is taken before anything is written, so it is set even if a later write
			// throws.
			timestampMillis = System.currentTimeMillis();
			out.writeInt(FILE_MAGIC);
			out.writeInt(FILE_VERSION);
			out.writeLong(timestampMillis);
			writeString(out, playlist.id);
			writeString(out, playlist.title);
			writeString(out, playlist.baseUrl);
			writeString(out, playlist.imageUrl);
			writeString(out, playlist.author);
			writeString(out, playlist.category);
			writeString(out, playlist.ownerClassName);
			writeString(out, playlist.ownerName);
			// The count comes before the tracks so load knows how many to read; each track is
			// seven strings and an int, in the order load reads them.
			out.writeInt(playlist.items.size());
			for (AudioItem item : playlist.items) {
				writeString(out, item.uri);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.trackType);
				writeString(out, item.subtitle);
				writeString(out, item.artist);
				writeString(out, item.date);
				out.writeInt(item.duration);
			}
		} // End of write() method ////////////////////////////////////////////

		public boolean isCancelled() {
			return state == State.CANCELLED;
		} // End of isCancelled() method ////////////////////////////////////////////

		/** writeUTF takes no null, so each string is preceded by whether it is there. */
		private static void writeString(DataOutputStream out, String value) throws IOException {
			// Example: null writes one false byte, while "ab" writes true, a two-byte length and
			// the two bytes; writeUTF throws for a string longer than 65535 encoded bytes.
			out.writeBoolean(value != null);
			if (value != null) {
				out.writeUTF(value);
			}
		} // End of writeString() method ////////////////////////////////////////////

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		} // End of readString() method ////////////////////////////////////////////
	} // End of Loader class ////////////////////////////////////////////

	/**
	 * Builds a playlist from the podcast's resource arrays. cancel() may come from the main thread
	 * while addTracks runs on the manager's worker thread.
	 */
	public static class Expander {
		public enum State { CREATED, EXPANDING, EXPANDED, CANCELLED }

		public volatile State state = State.CREATED;
		public String baseUrl;
		public String imageUrl;
		public String author;
		public String category;

		/**
		 * Filled in place and returned by build, so each call to build hands out this same object.
		 */
		private final Playlist playlist = new Playlist();

		public Expander(String id, String title) {
			playlist.id = id;
			playlist.title = title;
		} //end of ..(String, String) constructor

		/**
		 * Adds one track per file; a file name that is not a full URI is taken relative to baseUrl.
		 */
		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			moveTo(State.EXPANDING);
			// The four arrays are indexed together, so each must be at least as long as files; a
			// cancel stops the loop between tracks.
			for (int i = 0; (i < files.length) && !isCancelled(); ++i) {
				String uri = files[i];
				// Example: a baseUrl ending in a slash plus "ep1.mp3" gives the full address, and
				// a file name that already has a scheme is kept as it is. The two are simply
				// joined, so no slash is added between them.
				if ((baseUrl != null) && (Uri.parse(uri).getScheme() == null)) {
					uri = baseUrl + uri;
				}
				playlist.items.add(new AudioItem(uri, titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		} // End of addTracks() method ////////////////////////////////////////////

		/**
		 * Returns null once cancelled.
		 */
		public Playlist build() {
			// moveTo keeps a CANCELLED state, so the check after it sees any cancel made up to
			// this point.
			moveTo(State.EXPANDED);
			if (isCancelled()) {
				return null;
			}
			// baseUrl is used in two places: addTracks uses it to resolve file names, so it must
			// be set before then, and here it is copied into the playlist.
			playlist.baseUrl = baseUrl;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.category = category;
			return playlist;
		} // End of build() method ////////////////////////////////////////////

		/**
		 * Because it shares a lock with moveTo, a move in progress finishes first and then the
		 * cancel wins.
		 */
		public synchronized void cancel() {
			state = State.CANCELLED;
		} // End of cancel() method ////////////////////////////////////////////

		public boolean isCancelled() {
			return state == State.CANCELLED;
		} // End of isCancelled() method ////////////////////////////////////////////

		/** Synchronized with cancel so a cancel is never overwritten by the worker thread. */
		private synchronized void moveTo(State next) {
			if (state != State.CANCELLED) {
				state = next;
			}
		} // End of moveTo() method ////////////////////////////////////////////
	} // End of Expander class ////////////////////////////////////////////
} // End of Playlist class ////////////////////////////////////////////
