package com.raltelio.christmassongsoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval between start() and stop(), e.g. to make
 * a label blink.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /**
     * Starting a running controller does nothing, so the interval stays the same.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
