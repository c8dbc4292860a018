/*
 * Plain stand-in of the Crashlytics crash-reporting SDK: start() only records that reporting was
 * started for the app; no report is collected or sent.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	public static Context startedWith = null;

	public static void start(Context context) {
		startedWith = context;
		Log.i("Crashlytics", "crash reporting started for " + context.getPackageName());
	}
}
