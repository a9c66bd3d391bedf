package com.ElraVia.AnthonyRobbins;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: signatures only, to be written for real.
public class AudioItem implements Parcelable {
	public String uri;
	public String title;
	public String subtitle;
	public String artist;
	public String date;
	public String description;
	/** Seconds. */
	public int duration;

	public boolean isSameAs(AudioItem other) { return false; }
	public boolean isRemote() { return false; }
	public boolean isLocalFile() { return false; }
	public boolean isAsset() { return false; }
	public boolean isLiveStream() { return false; }

	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel dest, int flags) { }

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }
		@Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
