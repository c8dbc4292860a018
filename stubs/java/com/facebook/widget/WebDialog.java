/*
 * Plain stand-in of the Facebook SDK 3.x web dialog: the dialog's page cannot be loaded here, so
 * show() completes, on the main thread, with the host-lookup error a WebView reports.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookDialogException;
import com.facebook.Session;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, com.facebook.FacebookException error);
	}

	public static class Builder {
		private final String action;
		private OnCompleteListener listener;

		/**
		 * The session and parameters are dropped here, where the Facebook SDK builds the dialog's
		 * page request from them.
		 */
		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.action = action;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(action, listener);
		}
	}

	public final String action;
	private final OnCompleteListener listener;

	WebDialog(String action, OnCompleteListener listener) {
		this.action = action;
		this.listener = listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onComplete(null, new FacebookDialogException("The dialog could not be loaded", -2, "dialog/" + action));
			}
		});
	}
}
