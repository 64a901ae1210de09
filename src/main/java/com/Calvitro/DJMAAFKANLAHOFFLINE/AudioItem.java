package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a playlist entry, named in the screens' track type arrays.
	 */
	public enum TrackType {
		/** A file in the app's assets, under the playlist folder. */
		ASSET,
		/** A file at a web address. It can be downloaded to the cache. */
		REMOTE,
		/** A live stream at a web address. It has no end and cannot be downloaded. */
		LIVE_STREAM,
		/** A remote .m3u list. Expanding the playlist replaces it with the tracks it lists. */
		M3U;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * @return true if the entry has to be expanded into tracks before it can be played
		 */
		boolean needsExpansion() {
			return this == M3U;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * @return an item that is no track; it matches no other item
	 */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, TrackType.ASSET);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isCacheable() {
		return type == TrackType.REMOTE;
	}

	/**
	 * @return true if the track has a web address that can be given to others
	 */
	public boolean isShareable() {
		return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
	}

	/**
	 * @param other another item
	 * @return true if both items are the same track
	 */
	public boolean matches(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	/**
	 * @return true if both items are the same track, or both are null
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a == b || a.matches(b);
	}

	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		type = TrackType.valueOf(in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
