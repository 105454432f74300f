/*
 * Runs posted Runnables off the caller's thread. A zero or negative delay hands the task straight
 * to a single-thread executor. A positive delay first waits on the main-thread Handler, then
 * offers the task to a QueueAdapter whose processor calls run on it. Cancel and cleanup act only
 * on that adapter, not on the executor or on wrappers still waiting in the Handler.
 */
package com.jalvivia.yards;

import android.os.Handler;
import android.os.Looper;

import calranex.styleru.net.leicoconnector.util.QueueAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * simple dispatch queue to offload execution of runnable
 */
public class DispatchQueueV2 {

    private ExecutorService mExecutor;
    private Handler mMainThreadHanler;
    /**
     * The processor only invokes the task, so a delayed task runs wherever the adapter processes
     * its elements.
     */
    private QueueAdapter<Runnable> mQueueAdapter = new QueueAdapter<>(new QueueAdapter.Processor<Runnable>() {

        @Override
        public void process(Runnable element) {
            element.run();
        }
    });

    public DispatchQueueV2() {
        mExecutor = Executors.newSingleThreadExecutor();
        mMainThreadHanler = new Handler(Looper.getMainLooper());
    }

    public void cancelRunnable(Runnable runnable) {
        mQueueAdapter.cancel(runnable);
    }

    public void postRunnable(Runnable runnable) {
        postRunnable(runnable, 0);
    }

    public void postRunnable(Runnable runnable, long delay) {
        try {
            if (delay <= 0) {
                mExecutor.execute(runnable);
            } else {
                mMainThreadHanler.postDelayed(new RunnableWrapper(mQueueAdapter, runnable), delay);
            }
        } catch (Exception e) {
            // An exception thrown while posting is logged here and does not reach the caller.
            FileLog.e(e);
        }
    }

    public void cleanupQueue() {
        mQueueAdapter.cleanup();
    }

    private static class RunnableWrapper implements Runnable {

        private final QueueAdapter<Runnable> mQueueAdapter;
        private final Runnable mTask;

        private RunnableWrapper(QueueAdapter<Runnable> queueAdapter, Runnable task) {
            mQueueAdapter = queueAdapter;
            mTask = task;
        }

        @Override
        public void run() {
            // Runs on the main thread once the delay has passed, and only enqueues the task.
            mQueueAdapter.offer(mTask);
        }
    }
}
