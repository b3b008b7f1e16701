/*
 * Two process-wide flags, volatile so that a change made on one thread is seen by reads on other
 * threads.
 */
package fr.norvivan.satan;

/**
 * The app's audio cache switches: downloads are kept (enabled) and queued downloads are requested
 * again when a screen syncs (queueEnabled).
 */
public class CacheSettings {
	
	static volatile boolean enabled = true;
	static volatile boolean queueEnabled = true;
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static boolean isQueueEnabled() {
		return queueEnabled;
	}
}
