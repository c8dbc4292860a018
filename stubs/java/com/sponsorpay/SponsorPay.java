/*
 * Plain stand-in of the SponsorPay (Fyber) SDK's start call (ad services are not rebuilt): it
 * keeps the credentials it was started with.
 */
package com.sponsorpay;

import android.app.Activity;

public class SponsorPay {
	public static String appId = null;
	public static String userId = null;

	public static String start(String app, String user, String securityToken, Activity activity) {
		appId = app;
		userId = user;
		return app;
	}
}
