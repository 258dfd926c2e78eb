package net.mivorio.dev459376.app637018;

import android.os.Handler;

/**
 * Runs an action at a fixed interval while running is set. The owner starts it by posting task on
 * handler and setting running, and stops it by removing task and clearing running.
 */
public class BlinkTimer {

    final Handler handler = new Handler();
    final int interval = 500;
    boolean running;
    final Runnable task;

    public BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
