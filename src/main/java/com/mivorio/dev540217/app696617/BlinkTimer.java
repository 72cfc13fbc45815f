package com.mivorio.dev540217.app696617;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every half second between start and stop. */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            if (running) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };
    private boolean running;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starting a running timer changes nothing. */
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
