/*
 * Shared base of the info lookups: subclasses set source and failure in doInBackground and return
 * a MetadataResult, a TrackDetails or null, and onPostExecute routes that to whichever callback
 * the constructor got. readTags serves both kinds of callback, returning TrackDetails when there
 * is no ResultCallback and a MetadataResult otherwise.
 */
package fr.norvivan.satan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the track info lookups. The lookup runs in the background and its answer reaches the
 * callback on the main thread (onPostExecute), never after cancel(). When the lookup fails, a
 * ResultCallback gets onFailure(source, failure) and then onResult(MetadataResult.empty()); an
 * InfoCallback lookup runs its failure Runnable instead, or gets onInfo(null) when it has none.
 */
public abstract class StreamInfoTask<P> extends AsyncTask<P, Void, Object> {

	public interface ResultCallback {
		void onResult(MetadataResult result);

		/**
		 * uri is the one looked up (null for an asset); failureCode is -1 for an unreadable answer,
		 * -2 for no connection, -3 for an HTTP error.
		 */
		void onFailure(String uri, int failureCode);
	}

	/**
	 * onPostExecute tries callback first, then failed, then infoCallback, so a task given a
	 * ResultCallback never reaches the other two.
	 */
	private final ResultCallback callback;
	private final InfoCallback infoCallback;
	private final Runnable failed;
	/** The uri looked up, and the failure code (0 while none). */
	protected String source;
	protected int failure;

	StreamInfoTask(ResultCallback callback, InfoCallback infoCallback, Runnable failed) {
		this.callback = callback;
		this.infoCallback = infoCallback;
		this.failed = failed;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (callback != null) {
			if (result == null) {
				callback.onFailure(source, failure);
				// The failure is followed by an empty result, so a ResultCallback always gets one
				// onResult per lookup.
				callback.onResult(MetadataResult.empty());
			} else {
				callback.onResult((MetadataResult) result);
			}
		} else if (result == null && failed != null) {
			failed.run();
		} else if (infoCallback != null) {
			// The cast holds because readTags returns TrackDetails whenever callback is null.
			infoCallback.onInfo((TrackDetails) result);
		}
	}

	/**
	 * Reads the tags of an asset (fd) or a remote file (source) into a MetadataResult (title,
	 * bitrate in kbps; MetadataResult.empty() when it has neither) or TrackDetails, as the callback
	 * takes. Null, with failure -1, when the file cannot be read.
	 */
	Object readTags(AssetFileDescriptor fd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset is read through its descriptor's offset and length, as it can lie inside a
			// larger packed file; otherwise the overload with a header map reads source as a
			// remote uri and sends no extra headers.
			if (fd != null)
				retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			else
				retriever.setDataSource(source, new HashMap<String, String>());
			// With no ResultCallback the caller wants artist, album and year, each null when the
			// file lacks that tag.
			if (callback == null) {
				TrackDetails details = new TrackDetails();
				details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				return details;
			}
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			// Both tags missing gives the shared empty result rather than a result with a null
			// title.
			if (title == null && bitrate == null)
				return MetadataResult.empty();
			MetadataResult result = new MetadataResult(title);
			// The tag is in bits per second and only an all-digit value is converted, so 128000
			// gives 128; any other value leaves the bitrate unset.
			if (bitrate != null && bitrate.trim().matches("\\d+"))
				result.bitrate = (int) (Long.parseLong(bitrate.trim()) / 1000);
			return result;
		} catch (RuntimeException e) {
			// setDataSource and extraction fail with runtime exceptions, so any of them marks the
			// file unreadable.
			failure = -1;
			return null;
		} finally {
			try {
				// Runs on every path, so the retriever is released and the descriptor closed
				// whether tags were read or not.
				retriever.release();
				if (fd != null)
					fd.close();
			} catch (IOException ignored) {
			}
		}
	}
}
