package com.cyvodor.olamide;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds on the main thread. The owner starts it by posting
 * runnable to handler and setting running, and stops it by removing runnable and clearing running;
 * runnable posts itself again after each run for as long as running is set.
 */
public class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long interval = 500L;
    boolean running;

    public Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
