package com.taldenix.ikonsongs2018;

import android.os.Handler;

/**
 * Runs a task every interval while running is set. The caller posts runnable once and sets
 * running; the runnable runs the task and posts itself again until running is cleared and its
 * callbacks are removed.
 */
final class BlinkHelper {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable runnable;

    BlinkHelper(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
