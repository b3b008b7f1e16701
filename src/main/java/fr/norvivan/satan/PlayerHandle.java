/*
 * Every cache method is keyed by url. StatusListener lets code be told when a url's CacheState
 * changes.
 */
package fr.norvivan.satan;

/**
 * What the player needs from the audio cache: the cached copy of a url, its status and its stored
 * playback position. AudioCacheService implements it.
 */
public interface PlayerHandle {
	
	interface StatusListener {
		void onStatusChanged(String url, CacheItem.CacheState status);
	}
	
	CacheItem getItem(String url);
	
	boolean isCached(String url);
	
	String getFilePath(String url);
	
	void setStatus(String url, CacheItem.CacheState status);
	
	void setPosition(String url, int position);
}
