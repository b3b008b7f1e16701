/*
 * A parcelable value for one track, whose source type decides whether it is read from assets,
 * downloaded or streamed. Two items count as the same by uri and title, not by object identity.
 * artist, album and year are not set by the constructor and stay null until assigned.
 */
package fr.norvivan.satan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its uri (an asset path under the playlist folder, or a web
 * url) and where it comes from.
 */
public class AudioItem implements Parcelable {

	public enum SourceType {
		ASSET, REMOTE_FILE, LIVE_STREAM, REMOTE_PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * Maps a track-types array entry: "asset", "remote", "stream" or "playlist". Anything else
		 * counts as a remote file.
		 */
		public static SourceType fromString(String s) {
			// Case is ignored; null, "remote" and any unknown word fall through to REMOTE_FILE.
			if ("asset".equalsIgnoreCase(s))
				return ASSET;
			if ("stream".equalsIgnoreCase(s))
				return LIVE_STREAM;
			if ("playlist".equalsIgnoreCase(s))
				return REMOTE_PLAYLIST;
			return REMOTE_FILE;
		}
	}

	/**
	 * Its fields are public and mutable, so any change made through empty() is seen by every
	 * caller.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

	public String title, description, artist, album, year, uri;
	public SourceType sourceType;

	public AudioItem(String title, String description, String uri, SourceType sourceType) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.sourceType = sourceType;
	}

	/** The one shared item that stands for no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Only a remote file can be downloaded into the audio cache. */
	public boolean isDownloadable() {
		return sourceType == SourceType.REMOTE_FILE;
	}

	public boolean isAsset() {
		return sourceType == SourceType.ASSET;
	}

	/** A web url can be shared; an asset path means nothing outside the app. */
	public boolean isShareable() {
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Same uri and same title; false for null. */
	public boolean isSameAs(AudioItem other) {
		// Description, artist, album, year and source type are ignored.
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	/** Null-safe isSameAs: two nulls are the same. */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(uri);
		// A null type is written as null and read back as null, which keeps the sequence at seven
		// strings.
		out.writeString(sourceType != null ? sourceType.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Fields are read in exactly the order writeToParcel writes them; a change on one side
			// needs the same change on the other.
			String title = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			String uri = in.readString();
			String type = in.readString();
			// A type name that is not a SourceType constant makes valueOf throw.
			AudioItem item = new AudioItem(title, description, uri, type != null ? SourceType.valueOf(type) : null);
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
