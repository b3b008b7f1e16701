/*
 * Work runs on the IntentService worker thread, one request at a time. The result goes out only as
 * a local broadcast, so receivers must register with LocalBroadcastManager.
 */
package fr.norvivan.satan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, stores its map with AudioCacheService.putCache and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	
	private static final String EXTRA_FILENAME = "fr.norvivan.satan.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "fr.norvivan.satan.extra.MERGE_AND_DELETE";
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// ERROR stays the result for a missing or empty filename and for any read or parse failure
		// other than a missing file.
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			try {
				AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
				result = "LOADED";
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent bc = new Intent("fr.norvivan.satan.AudioCacheLoader.broadcast." + result);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra(EXTRA_FILENAME, filename);
		// MERGE_AND_DELETE is not used here; it is echoed back, defaulting to false, so the
		// receiver knows what to do with the loaded map.
		bc.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
	}
}
