/*
 * Plain stand-in of the Tango SDK's session (sign-in services are not rebuilt). It keeps its
 * init, start, stop and authentication state and answers as on a device without the Tango app:
 * every request ends in its Callback with an error code and text. handleUrl classifies a URL
 * "scheme://gift?..." or "scheme://share?..." whose scheme starts with "tango" as a gift or
 * shared data, with the query's parameters.
 */
package com.tango.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Session {
	public static final int ERROR_TANGO_NOT_INSTALLED = 3;
	public static final int ERROR_NOT_STARTED = 4;

	public Activity activity = null;
	public boolean started = false;
	public boolean authenticated = false;
	private int lastRequestId = 0;

	Session() {
	}

	public void init(Activity activity) {
		this.activity = activity;
	}

	public boolean start(EventHandler handler) {
		started = activity != null;
		return started;
	}

	public void stop() {
		started = false;
		authenticated = false;
	}

	public boolean tangoHasSdkSupport() {
		return false;
	}

	public boolean tangoIsInstalled() {
		return false;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	private int fail(final Callback callback) {
		final int code = started ? ERROR_TANGO_NOT_INSTALLED : ERROR_NOT_STARTED;
		final String text = started ? "Tango is not installed" : "The session is not started";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.process(new Response(new JSONObject(), code, text));
			}
		});
		return ++lastRequestId;
	}

	public int authenticate(Activity activity, Callback callback) { return fail(callback); }
	public int getAccessToken(Activity activity, Callback callback) { return fail(callback); }
	public int getMyProfile(Activity activity, Callback callback) { return fail(callback); }
	public int getFriendsProfiles(Activity activity, Callback callback) { return fail(callback); }
	public int share(Activity activity, String data, Callback callback) { return fail(callback); }
	public int validatePurchase(Activity activity, PurchasedItem item, Callback callback) { return fail(callback); }

	public HandleUrlResult handleUrl(String url) {
		Uri uri = url == null ? null : Uri.parse(url);
		HandleUrlResult.HandleUrlResultType type = HandleUrlResult.HandleUrlResultType.HANDLE_URL_RESULT_NOT_TANGO_SDK_URL;
		if (uri != null && uri.getScheme() != null && uri.getScheme().startsWith("tango")) {
			if ("gift".equals(uri.getHost()))
				type = HandleUrlResult.HandleUrlResultType.HANDLE_URL_RESULT_GIFT_MESSAGE_RECEIVED;
			else if ("share".equals(uri.getHost()))
				type = HandleUrlResult.HandleUrlResultType.HANDLE_URL_RESULT_SHARED_DATA_RECEIVED;
		}
		HandleUrlResult result = new HandleUrlResult(type);
		if (type != HandleUrlResult.HandleUrlResultType.HANDLE_URL_RESULT_NOT_TANGO_SDK_URL) {
			for (String name : uri.getQueryParameterNames())
				result.putParameter(name, uri.getQueryParameter(name));
		}
		return result;
	}
}
