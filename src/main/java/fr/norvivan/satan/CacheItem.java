/*
 * Holds one url's cache state as public fields that callers read and change directly. The status
 * enum covers both download steps and playback steps.
 */
package fr.norvivan.satan;

/**
 * One entry of the audio cache: whether a downloaded copy is saved, its file name (relative to
 * the cache folder), the download progress and the stored playback position.
 */
public class CacheItem {
	
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}
	
	public boolean saved;
	public CacheState status = CacheState.NONE;
	public String filePath;
	public int progress;
	public int position;
	
	/**
	 * A new item with no file, status NONE and position 0.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
