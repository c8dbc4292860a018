/*
 * Plain stand-in of the Facebook SDK 3.x Graph request (sign-in services are not rebuilt): the
 * Graph service cannot be reached here, so executeAsync completes, on the main thread, with the
 * client error the SDK reports for a failed connection.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public final Session session;
	public final String graphPath;
	public final Bundle parameters;
	public final HttpMethod method;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.method = httpMethod;
		this.callback = callback;
	}

	/**
	 * Returns nothing here, where the Facebook SDK returns the RequestAsyncTask that runs the
	 * request.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				FacebookRequestError error = new FacebookRequestError(-1, -1, FacebookRequestError.Category.CLIENT,
						"Could not connect to the Graph service for " + method + " " + graphPath);
				if (callback != null)
					callback.onCompleted(new Response(error, null));
			}
		});
	}
}
