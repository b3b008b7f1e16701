/*
 * Tags that readTags fills when the lookup has no ResultCallback.
 */
package fr.norvivan.satan;

/**
 * A file's artist, album and year tags; a missing tag is null.
 */
public class TrackDetails {
	public String artist;
	public String album;
	public String year;
}
