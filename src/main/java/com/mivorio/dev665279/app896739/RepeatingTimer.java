/*
 * tick runs the task and then reposts itself on the main looper every INTERVAL ms. running keeps a
 * second start() from adding a second chain.
 */
package com.mivorio.dev665279.app896739;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
public class RepeatingTimer {

    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task measures the gap from the task's end, so a slow task
            // stretches each period beyond 500 ms.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public RepeatingTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start(), not at once.
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending tick ends the chain. On a stopped timer this only clears the flag
        // again.
        handler.removeCallbacks(tick);
    }
}
