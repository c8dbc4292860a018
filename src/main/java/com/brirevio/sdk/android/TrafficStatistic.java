package com.brirevio.sdk.android;

import android.content.Context;

import java.text.DecimalFormat;

/**
 * Traffic statistics for the application
 *
 */
public class TrafficStatistic {

	/**
	 * Application context
	 */
	private static Context context = null;

	/**
	 * Created through RouterService.getTrafficStatistics
	 *
	 * @param ctx
	 */
	protected TrafficStatistic(Context ctx) {
		// The context is held in a static field, so each new instance replaces the context used by
		// all instances.
		context = ctx;
	}

	/**
	 * Return number of bytes sent
	 *
	 * @return number of bytes
	 */
	public long getBytesSent() {
		return TrafficLog.getTrafficBytes(context, "bytes_sent");
	}

	/**
	 * Return number of bytes received
	 *
	 * @return number of bytes
	 */
	public long getBytesReceived() {
		return TrafficLog.getTrafficBytes(context, "bytes_rcv");
	}

	/**
	 * Return total bytes used, including the router's own counters
	 *
	 * @return total bytes
	 */
	public long getTotalUsage() {
		// Adds the persisted sent and received counters to the router's bytes not yet persisted.
		return this.getBytesReceived() + this.getBytesSent() + SessionTracker.pendingBytesSent + SessionTracker.pendingBytesReceived;
	}

	/**
	 * Return the total usage in megabytes as displayable text
	 *
	 * @return usage text
	 */
	public String getDisplayableUsage() {
		// There are 1048576 bytes per MB. For example, 3670016 bytes gives 3.5, shown with at most
		// two fraction digits as "3.5 MB" under the default text.
		float totMega = (float) this.getTotalUsage() / 1048576;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		return df.format(totMega) + " " + Trans.Strings.STR_MEGA_SAVED.getStr();
	}

}
