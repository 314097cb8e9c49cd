/*
 * Repeats a given Runnable on the main thread: loop runs the tick and then posts itself again
 * after the period. start schedules the first tick half a second later, and stop removes the
 * pending post. start is ignored while running, so repeated calls do not stack loops.
 */
package com.mivorio.dev763603.app856348;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
public class Blinker {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Rescheduled after the tick, so each period is measured from the end of the previous
            // tick.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
