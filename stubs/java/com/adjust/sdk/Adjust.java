/*
 * Plain stand-in of the Adjust tracking SDK (tracking services are not rebuilt): it keeps the app
 * token, environment, tracked events and revenue, and whether the app is paused.
 */
package com.adjust.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Adjust {
	public static String appToken = null;
	public static String environment = null;
	public static boolean paused = false;
	public static final List<String> events = new ArrayList<String>();

	/**
	 * logLevel and eventBuffering are ignored here, where the Adjust SDK sets its log level and
	 * event buffering from them.
	 */
	public static void appDidLaunch(Activity activity, String token, String env, String logLevel, boolean eventBuffering) {
		appToken = token;
		environment = env;
	}

	public static void trackEvent(String eventToken, Map<String, String> parameters) {
		events.add(eventToken + " " + parameters);
	}

	public static void trackRevenue(double amountInCents, String eventToken, Map<String, String> parameters) {
		events.add(eventToken + " " + amountInCents + " " + parameters);
	}

	public static void onPause() {
		paused = true;
	}

	public static void onResume(Activity activity) {
		paused = false;
	}
}
