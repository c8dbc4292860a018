package com.brirevio.sdk.android;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Date;

class SessionTracker$1 implements Enums.OnSessionComplete
{
    final SessionTracker tracker;
    
    SessionTracker$1(final SessionTracker this$0) {
        super();
        this.tracker = this$0;
    }
    
    @Override
    public void onComplete(final ProxySession session, final ConnectionStats stats) {
        synchronized (this.tracker) {
            final SessionTracker tracker = this.tracker;
            --tracker.activeSessions;
            if (stats != null) {
                SessionTracker.pendingBytesSent += stats.bytesSent;
                SessionTracker.pendingBytesReceived += stats.bytesReceived;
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
            this.tracker.notifyAll();
        }
    }
}
