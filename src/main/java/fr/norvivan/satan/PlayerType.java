/*
 * An enum with a single value; STREAM is the only play mode it offers.
 */
package fr.norvivan.satan;

/**
 * How the audio service plays a track.
 */
public enum PlayerType {
    STREAM
}
