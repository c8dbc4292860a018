/*
 * Plain stand-in of the Chartboost ad SDK (ad services are not rebuilt): it keeps the app id and
 * the last life-cycle call, shows no interstitial (none is available) and so never consumes the
 * back key.
 */
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {
	public static String appId = null;
	public static String lifeCycle = null;
	public static String lastRequested = null;

	/**
	 * The signature is ignored here, where the Chartboost SDK uses it with the app id to
	 * authenticate the app.
	 */
	public static void startWithAppId(Activity activity, String id, String signature) {
		appId = id;
	}

	public static void onCreate(Activity activity) { lifeCycle = "create"; }
	public static void onStart(Activity activity) { lifeCycle = "start"; }
	public static void onStop(Activity activity) { lifeCycle = "stop"; }
	public static void onPause(Activity activity) { lifeCycle = "pause"; }
	public static void onResume(Activity activity) { lifeCycle = "resume"; }
	public static void onDestroy(Activity activity) { lifeCycle = "destroy"; }

	public static boolean onBackPressed() {
		return false;
	}

	public static void showInterstitial(String location) {
		lastRequested = location;
	}
}
