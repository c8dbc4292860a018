/* Stand-in of the Facebook SDK 3.x app events logger: it keeps the app id activated. */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	public static String activatedAppId = null;

	public static void activateApp(Context context, String applicationId) {
		activatedAppId = applicationId;
	}
}
