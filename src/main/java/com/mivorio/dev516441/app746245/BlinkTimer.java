package com.mivorio.dev516441.app746245;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every 500 ms between start() and stop(). The screens use it to
 * blink the time display while playback is paused. stop() leaves the views as the last tick set
 * them.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking at once. A timer that already runs keeps its rhythm. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(repeater);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
