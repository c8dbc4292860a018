/*
 * Runs on its own thread. run blocks in accept until stop closes the server socket, counting each
 * accepted socket in activeSessions and handing it, numbered, to the executor. CompletionListener
 * decrements that count under the tracker's monitor and adds each session's bytes to the static
 * pending totals. At most once per 300 seconds it flushes those totals to TrafficLog, resets them
 * and sends a local broadcast; notifyAll then wakes any thread waiting on the tracker. Because the
 * totals are static, every tracker in the process shares one flush window.
 */
package com.brirevio.sdk.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * The local router's accept loop: every connection accepted on the router socket becomes a
 * ProxySession, run and tracked by a TrackingExecutor. Finished sessions report their bytes to
 * its CompletionListener, which keeps them pending until they are logged.
 */
class SessionTracker implements Runnable {
    /**
     * Bytes of finished sessions not yet added to the traffic log, and when it was last done.
     */
    protected static long pendingBytesSent = 0;
    protected static long pendingBytesReceived = 0;
    /**
     * Seconds since the epoch; starting at 0 means the first completed session with stats flushes
     * at once.
     */
    protected static long lastReportTime = 0;

    protected final Context context;
    /**
     * Changed only while holding this tracker's monitor: incremented in run, decremented in the
     * listener.
     */
    protected int activeSessions = 0;

    private final ServerSocket serverSocket;
    /**
     * Core size 0, an unbounded maximum and a SynchronousQueue mean each execute hands the session
     * to an idle thread or starts a new one, so sessions never wait in a queue. Idle threads exit
     * after 60 seconds.
     */
    private final TrackingExecutor executor = new TrackingExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    private volatile boolean running = false;
    /**
     * Touched only by the accept thread, so it needs no lock; the first session gets number 1.
     */
    private int sessionCount = 0;

    protected SessionTracker(Context context, ServerSocket serverSocket) {
        this.context = context;
        this.serverSocket = serverSocket;
    }

    @Override
    public void run() {
        running = true;
        Enums.OnSessionComplete listener = new CompletionListener(this);
        try {
            while (running) {
                Socket client = serverSocket.accept();
                synchronized (this) {
                    // Counted before execute, so a session that finishes at once cannot drive the
                    // count below its true value.
                    ++activeSessions;
                }
                executor.execute(new ProxySession(++sessionCount, client, listener));
            }
        } catch (IOException e) {
            // stop() closes the socket to end accept; anything else is a failure
            if (running) {
                Logger.saveCrash(e);
            }
        } finally {
            // Cleared on every exit, so isRunning reports false even after an unexpected failure.
            running = false;
        }
    }

    protected boolean isRunning() {
        return running;
    }

    protected boolean isBound() {
        // isBound stays true after close, so a closed socket has to be ruled out separately.
        return serverSocket.isBound() && !serverSocket.isClosed();
    }

    /**
     * Ends the accept loop and every session it runs.
     */
    protected void stop() {
        running = false;
        try {
            // Closing makes the blocked accept throw; running is already false, so run does not
            // log that as a crash.
            serverSocket.close();
        } catch (IOException e) {
            Logger.saveCrash(e);
        }
        // shutdown alone would let running sessions finish, so they are cancelled first.
        executor.cancelAll();
        executor.shutdown();
    }

    private static class CompletionListener implements Enums.OnSessionComplete {
        final SessionTracker tracker;

        CompletionListener(final SessionTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public void onComplete(final ProxySession session, final ConnectionStats stats) {
            synchronized (this.tracker) {
                --this.tracker.activeSessions;
                // Without stats a session only lowers the active count.
                if (stats != null) {
                    SessionTracker.pendingBytesSent += stats.bytesSent;
                    SessionTracker.pendingBytesReceived += stats.bytesReceived;
                    // With lastReportTime at 1000, a session ending at 1200 only accumulates its
                    // bytes. One ending at 1301 flushes everything pending and sets lastReportTime
                    // to 1301.
                    final long now = new Date().getTime() / 1000L;
                    if (now - SessionTracker.lastReportTime > 300L) {
                        SessionTracker.lastReportTime = now;
                        TrafficLog.addTrafficBytes(this.tracker.context, "bytes_sent", SessionTracker.pendingBytesSent);
                        TrafficLog.addTrafficBytes(this.tracker.context, "bytes_rcv", SessionTracker.pendingBytesReceived);
                        SessionTracker.pendingBytesSent = 0L;
                        SessionTracker.pendingBytesReceived = 0L;
                        final Intent intent = new Intent("com.brirevio.sdk.android.LF_ALARM");
                        LocalBroadcastManager.getInstance(this.tracker.context).sendBroadcast(intent);
                    }
                }
                Logger.logDebug("SR: " + this.tracker.activeSessions);
                // Wakes threads waiting on the tracker for activeSessions to change.
                this.tracker.notifyAll();
            }
        }
    }
}
