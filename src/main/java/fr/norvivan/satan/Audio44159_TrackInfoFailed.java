/*
 * Failure runnable for tag lookups: it drops the progress dialog and shows a long toast without
 * opening the info dialog.
 */
package fr.norvivan.satan;

import android.widget.Toast;

final class Audio44159_TrackInfoFailed implements Runnable {
    final Audio44159 outer;

    Audio44159_TrackInfoFailed(Audio44159 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed before the message shows.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
