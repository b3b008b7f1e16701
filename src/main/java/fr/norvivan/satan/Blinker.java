/*
 * Repeats a task on the main looper. start() posts tick after 500 ms, and each tick runs the task
 * and posts itself again. The chain lasts until stop() removes the pending tick.
 */
package fr.norvivan.satan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop().
 */
public class Blinker {
    private static final long INTERVAL = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starts the repeats; a running blinker goes on as it is. */
    public void start() {
        // Without this guard a second start() would post a second chain of ticks, and the task
        // would run twice per interval.
        if (running) return;
        running = true;
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
