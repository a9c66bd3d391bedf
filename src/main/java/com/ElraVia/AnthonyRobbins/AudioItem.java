/*
 * Plain data for one playable track, filled by a playlist and read by the player and the screens.
 * The URI decides how it is played: isRemote for http and https, isAsset for the android_asset
 * prefix, isLocalFile for other file: URIs or absolute paths; trackType alone marks a live stream.
 * The parcel methods write the eight fields in a fixed order that the private Parcel constructor
 * reads back.
 */
package com.ElraVia.AnthonyRobbins;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode or a live stream. It is Parcelable because AudioService
 * sends the playing track as the CURRENT_ITEM extra of its broadcasts.
 */
public class AudioItem implements Parcelable {
	private static final String TRACK_TYPE_LIVE = "live";
	/**
	 * An asset URI also begins with file:, so isLocalFile has to exclude this prefix explicitly.
	 */
	private static final String ASSET_URI_PREFIX = "file:///android_asset/";

	/**
	 * Null is allowed: every URI check below answers false for it.
	 */
	public String uri;
	public String title;
	public String subtitle;
	public String artist;
	/** Published date, as the feed gives it; DateParser reads it when the date is shown. */
	public String date;
	public String description;
	/** Seconds. */
	public int duration;
	/**
	 * The track type of the podcast's track_types array: "audio" for an episode, "live" for a live
	 * stream. Package-private so Playlist.Loader can save it.
	 */
	final String trackType;

	/**
	 * subtitle, artist, date and duration stay at null and 0 until the caller sets them.
	 */
	AudioItem(String uri, String title, String description, String trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	} //end of ..() constructor

	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		subtitle = in.readString();
		artist = in.readString();
		date = in.readString();
		description = in.readString();
		// The read order must match writeToParcel exactly, or every later field shifts.
		duration = in.readInt();
		trackType = in.readString();
	} //end of ..(Parcel) constructor

	/**
	 * Tracks are the same when they play the same URI, whichever playlist instance holds them.
	 */
	public boolean isSameAs(AudioItem other) {
		// A null uri on this side never matches, even against another item whose uri is null.
		return (other != null) && (uri != null) && uri.equals(other.uri);
	} // End of isSameAs() method ////////////////////////////////////////////

	public boolean isRemote() {
		return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
	} // End of isRemote() method ////////////////////////////////////////////

	/**
	 * An asset is a file: URI too, but it is read through the AssetManager, not the file system.
	 */
	public boolean isLocalFile() {
		return (uri != null) && (uri.startsWith("file:") || uri.startsWith("/")) && !isAsset();
	} // End of isLocalFile() method ////////////////////////////////////////////

	public boolean isAsset() {
		return (uri != null) && uri.startsWith(ASSET_URI_PREFIX);
	} // End of isAsset() method ////////////////////////////////////////////

	public boolean isLiveStream() {
		// The constant comes first, so a null trackType gives false.
		return TRACK_TYPE_LIVE.equals(trackType);
	} // End of isLiveStream() method ////////////////////////////////////////////

	@Override
	public int describeContents() {
		return 0;
	} // End of describeContents() method ////////////////////////////////////////////

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is the one the Parcel constructor reads.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeString(artist);
		dest.writeString(date);
		dest.writeString(description);
		dest.writeInt(duration);
		dest.writeString(trackType);
	} // End of writeToParcel() method ////////////////////////////////////////////

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
} // End of AudioItem class ////////////////////////////////////////////
