/*
 * Plain stand-in of the AppsFlyer tracking SDK (tracking services are not rebuilt): it keeps the
 * tracked launches and events in order, without sending them anywhere.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppsFlyerLib {
	public static final List<String> tracked = new ArrayList<String>();

	public static void sendTracking(Context context) {
		tracked.add("launch");
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		tracked.add(eventName + "=" + eventValue);
	}
}
