/*
 * Gives the player type; every context gets STREAM and no preference is read.
 */
package fr.norvivan.satan;

import android.content.Context;

/**
 * The player settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app has one player type. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
