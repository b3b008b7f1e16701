/*
 * A plain holder. The listener counts and bitrate are public ints left at 0 until a caller fills
 * them, while the name is fixed at construction.
 */
package fr.norvivan.satan;

/**
 * What a track info lookup found: a SHOUTcast stream's status, or a file's title and bitrate.
 * empty() is the one object that means nothing was found; the screens compare it by reference.
 */
public class MetadataResult {

	private static final MetadataResult EMPTY = new MetadataResult("");

	/** Non-zero when the stream is online. */
	public int online;
	public int currentListeners;
	/** Unique listeners. */
	public int activeListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbps. */
	public int bitrate;

	private final String streamName;

	public MetadataResult(String streamName) {
		// Null becomes the empty string here, which is how getStreamName never returns null. EMPTY
		// carries that empty name too.
		this.streamName = streamName != null ? streamName : "";
	}

	/** The song title of a stream or the title tag of a file; never null. */
	public String getStreamName() {
		return streamName;
	}

	public static MetadataResult empty() {
		return EMPTY;
	}
}
