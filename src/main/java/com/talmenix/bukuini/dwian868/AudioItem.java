/*
 * Value type for one playlist track whose identity is its uri alone: isSameAs and areSame compare
 * uris, never titles or types. isRemote and isDownloadable classify the uri. The Parcelable
 * members write and read six strings and the type name in one fixed order.
 */
package com.talmenix.bukuini.dwian868;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (an asset file name under the playlist's folder, or a URL),
 * what kind it is, and the texts shown for it. Parcelable, so it travels in intents and saved
 * state.
 */
public class AudioItem implements Parcelable {

	/** Kind of track, as written in the track-type arrays ("asset", "file", "stream", "playlist"). */
	public enum ItemType {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		// Parses a type string of the arrays
		public static ItemType parse(String name) {
			// Trims and upper-cases in Locale.US, so " Stream " parses to STREAM; an unknown name
			// makes valueOf throw IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", ItemType.FILE);

	public String uri, title, description, album, artist, year;
	public ItemType type;

	public AudioItem(String uri, String title, String description, ItemType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The one shared item that stands for no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == ItemType.ASSET;
	}

	// The uri is an http or https URL
	public boolean isRemote() {
		String lower = (uri == null) ? "" : uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	// A remote file that can be saved to the download cache
	public boolean isDownloadable() {
		return (type == ItemType.FILE) && isRemote();
	}

	public boolean isSameAs(AudioItem other) {
		return (other != null) && (uri != null) && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// A null uri never matches through isSameAs, even against itself; only the == check here
		// makes areSame(a, a) true for such an item, and it also counts two nulls as the same.
		return (a == b) || ((a != null) && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// type must be non-null here; createFromParcel reads back in exactly this order, six
		// strings and then the type name.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = ItemType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
