/*
 * Keeps running byte totals per traffic type in the private SharedPreferences file
 * lf_traffic_logs. A null context makes both methods do nothing, and reads then give 0.
 */
package com.brirevio.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;

class TrafficLog {
    protected static void addTrafficBytes(Context context, String trafficType, long bytes) {
        if (context != null) {
            // The lock is an interned string literal, so concurrent adds share one monitor and the
            // read-add-commit does not lose updates; reads take no lock.
            synchronized ("TL.lock") {
                SharedPreferences prefs = context.getSharedPreferences("lf_traffic_logs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(trafficType, prefs.getLong(trafficType, 0) + bytes);
                editor.commit();
            }
        }
    }

    protected static long getTrafficBytes(Context context, String trafficType) {
        long ret = 0;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("lf_traffic_logs", Context.MODE_PRIVATE);
            if (prefs != null) {
                ret = prefs.getLong(trafficType, 0);
            }
        }
        return ret;
    }
}
