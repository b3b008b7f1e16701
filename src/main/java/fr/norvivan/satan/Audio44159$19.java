package fr.norvivan.satan;

import android.widget.Toast;

final class Audio44159$19 implements Runnable {
    final Audio44159 outer;

    Audio44159$19(Audio44159 audio44159) {
        outer = audio44159;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
