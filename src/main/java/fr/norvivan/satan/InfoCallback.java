/*
 * Callback for a file tag lookup, taking a single TrackDetails result.
 */
package fr.norvivan.satan;

/**
 * Answered on the main thread with the tags a file lookup read.
 */
public interface InfoCallback {
	void onInfo(TrackDetails details);
}
