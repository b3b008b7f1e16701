/*
 * Deletes the first given path on a background thread and passes the outcome to the callback on
 * the main thread.
 */
package fr.norvivan.satan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports whether it was removed.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	
	public interface ResultCallback {
		void onResult(boolean result);
	}
	
	private final ResultCallback callback;
	
	public FileDeleteTask(ResultCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. No path, a null path or a failed delete all give false.
		return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null)
			callback.onResult(result);
	}
}
