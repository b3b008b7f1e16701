/*
 * Looks up a remote file's tags in the background: doInBackground stores the uri as source and
 * lets StreamInfoTask.readTags read it with no asset descriptor.
 */
package fr.norvivan.satan;

/**
 * Reads the tags of a remote file, executed with its uri. See StreamInfoTask for how the answer
 * and a failure reach the callback.
 */
public class RemoteInfoTask extends StreamInfoTask<String> {

	public RemoteInfoTask(ResultCallback callback) {
		super(callback, null, null);
	}

	public RemoteInfoTask(InfoCallback callback) {
		super(null, callback, null);
	}

	/** failed runs on the main thread instead of onInfo when the file cannot be read. */
	public RemoteInfoTask(InfoCallback callback, Runnable failed) {
		super(null, callback, failed);
	}

	@Override
	protected Object doInBackground(String... uris) {
		// Set before readTags, which reads the uri from source and reports it on failure.
		source = uris[0];
		return readTags(null);
	}
}
