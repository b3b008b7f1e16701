/*
 * StreamInfoTask subclass that reads tags from an opened asset; each constructor fills one
 * callback slot of the parent and leaves the others null.
 */
package fr.norvivan.satan;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset, executed with its AssetFileDescriptor (closed when done). See
 * StreamInfoTask for how the answer and a failure reach the callback.
 */
public class AssetInfoTask extends StreamInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(ResultCallback callback) {
		super(callback, null, null);
	}

	public AssetInfoTask(InfoCallback callback) {
		super(null, callback, null);
	}

	/** failed runs on the main thread instead of onInfo when the asset cannot be read. */
	public AssetInfoTask(InfoCallback callback, Runnable failed) {
		super(null, callback, failed);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... fds) {
		// Only the first descriptor passed to execute is read.
		return readTags(fds[0]);
	}
}
