/*
 * Thread pool that keeps a list of ProxySession tasks while they run, so they can be stopped
 * together or one at a time. beforeExecute adds each session as a worker starts it, and
 * afterExecute removes it when run returns. Every access to the list is synchronized on the
 * executor.
 */
package com.brirevio.sdk.android;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class TrackingExecutor extends ThreadPoolExecutor {
    List<ProxySession> activeTasks = new ArrayList<>();

    protected TrackingExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // Only runnables passed straight to execute match; submit wraps them in a FutureTask, so
        // those are not tracked.
        if (r instanceof ProxySession) {
            synchronized (this) {
                activeTasks.add((ProxySession) r);
            }
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // A session leaves activeTasks when its run ends, also by throwing.
        if (r instanceof ProxySession) {
            synchronized (this) {
                if (activeTasks.contains(r)) activeTasks.remove(r);
            }
        }
    }

    /**
     * Stops each session but leaves it listed; each one leaves through afterExecute once its run
     * returns.
     */
    protected void cancelAll() {
        synchronized (this) {
            for (ProxySession session : activeTasks) {
                session.stop();
            }
        }
    }

    /**
     * Removes the earliest-started listed session and stops it, returning true if one was listed;
     * its later afterExecute finds it already gone.
     */
    protected boolean runNextTask() {
        boolean ret = false;
        synchronized (this) {
            if (activeTasks.size() > 0) {
                activeTasks.remove(0).stop();
                ret = true;
            }
        }
        return ret;
    }
}
