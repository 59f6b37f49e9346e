package com.oppo.wifidirect.util;

import android.util.Log;

import java.util.LinkedList;

/**
 * Runs its tasks one at a time, in order, on its own thread. It starts held:
 * tasks wait until {@link #wakeUpTaskQueue()}.
 */
public class TaskQueue {
    private static final String TAG = "TaskQueue";

    private final LinkedList<WifiP2pNamedTask> mTasks = new LinkedList<WifiP2pNamedTask>();
    private boolean mHeld = true;
    private boolean mClosed = false;

    public TaskQueue() {
        new Thread(TAG) {
            @Override
            public void run() {
                WifiP2pNamedTask task;
                while ((task = nextTask()) != null) {
                    Log.d(TAG, "run " + task.getName());
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        Log.e(TAG, task.getName() + " failed", e);
                    }
                }
            }
        }.start();
    }

    private synchronized WifiP2pNamedTask nextTask() {
        while (!mClosed && (mHeld || mTasks.isEmpty())) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return mClosed ? null : mTasks.removeFirst();
    }

    public synchronized void execute(WifiP2pNamedTask task) {
        if (!mClosed) {
            mTasks.add(task);
            notifyAll();
        }
    }

    /** The next task waits until the queue is woken. */
    public synchronized void holdTaskQueue() {
        mHeld = true;
    }

    public synchronized void wakeUpTaskQueue() {
        mHeld = false;
        notifyAll();
    }

    /** Drops the queued tasks that have not started. */
    public synchronized void cancelPendingTasks() {
        mTasks.clear();
    }

    /** Drops everything and ends the thread. */
    public synchronized void close() {
        mClosed = true;
        mTasks.clear();
        notifyAll();
    }
}
