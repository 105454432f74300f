package com.jalvivia.yards;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named background thread with its own Looper that runs posted runnables one at a time, in the
 * order they were posted. Code running on it may create a Handler of its own for that Looper.
 */
public class DispatchQueue extends HandlerThread {

    private final Handler mHandler;

    /**
     * Starts the thread at once; getLooper() waits until its Looper is ready.
     */
    public DispatchQueue(String name) {
        super(name);
        // Must come before getLooper(), which returns null for a thread that has not started, and
        // a Handler cannot be built on a null Looper.
        start();
        mHandler = new Handler(getLooper());
    }

    public void postRunnable(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Only a runnable that has not started yet is withdrawn.
     */
    public void cancelRunnable(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    /**
     * Drops every runnable still waiting in the queue; one that is already running finishes.
     */
    public void cleanupQueue() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
