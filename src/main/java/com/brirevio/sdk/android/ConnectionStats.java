/*
 * Mutable holder of sent and received byte counts and a label, starting at zero and null.
 */
package com.brirevio.sdk.android;

class ConnectionStats {
    protected long bytesSent;
    protected long bytesReceived;
    protected String label;

    protected ConnectionStats() {
        bytesSent = 0;
        bytesReceived = 0;
        label = null;
    }
}
