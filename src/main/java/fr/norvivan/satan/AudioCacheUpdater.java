/*
 * Only the SET_DOWNLOADED action is handled; any other intent is dropped with no broadcast. Work
 * runs on the IntentService worker thread under a foreground notification set up through
 * AudioCacheSaver.startForeground. Every SET_DOWNLOADED request is followed by a broadcast,
 * whatever its outcome.
 */
package fr.norvivan.satan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in the cache file it belongs to (AUDIO_CACHE_FILENAME,
 * which is not the current one): KEY becomes saved and DOWNLOADED with the file PATH, and the file
 * is written back. Broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	
	private static final String EXTRA = "fr.norvivan.satan.extra.";
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this, 0x5a7e2);
	}
	
	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"fr.norvivan.satan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "ERROR";
		if (filename != null && filename.length() > 0 && key != null && path != null) {
			try {
				// The map in memory for that file, else the file itself, else a new one
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException e) {
						// A missing file starts an empty map; a file that exists but cannot be
						// read or parsed ends in ERROR instead.
						map = new AudioCacheMap(null);
					}
				}
				// Only the file name is stored, so "/x/cache/1a_b.mp3" becomes "1a_b.mp3", which
				// getFilePath later joins to the cache folder.
				map.setPath(key, new File(path).getName());
				map.setSaved(key, true);
				// When the map is the live one from AudioCacheService, setStatus also tells its
				// status listener about the change to DOWNLOADED.
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent bc = new Intent("fr.norvivan.satan.AudioCacheUpdater.broadcast." + result);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers get KEY, PATH and the autoplay data back to
		// act on.
		bc.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
	}
}
