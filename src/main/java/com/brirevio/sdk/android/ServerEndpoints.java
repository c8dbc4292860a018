package com.brirevio.sdk.android;

import android.app.AlertDialog;

/**
 * Defines server URLs
 * This acts as a singleton
 *
 */
class ServerEndpoints {

	/**
	 * Instance of class
	 */
	private static ServerEndpoints instance = null;

	/**
	 * Use this boolean to force test mode
	 */
	protected static boolean testMode = false;

	/**
	 * Private constructor
	 */
	private ServerEndpoints() {
	}

	/**
	 * The AlertDialog builder for showing dialogs
	 */
	protected AlertDialog.Builder alertBuilder = null;

	/**
	 * Lock object
	 */
	private static Object lock = new Object();

	/**
	 * @return instance of SE
	 */
	protected static ServerEndpoints getInstance() {
		// Checks again inside the lock, so two threads that pass the first check still create only
		// one instance.
		if (instance == null) {
			// prevent multiple instances 
			synchronized (lock) {
				if (instance == null) {
					instance = new ServerEndpoints();
				}
			}
		}
		return instance;
	}

	/**
	 * @return reg URL
	 */
	protected String getRegisterUrl() {
		// testMode is read on every call, so changing it switches the URLs returned later without
		// a new instance.
		return testMode ? "https://testreg.sdk.example/api/register" : "https://reg.sdk.example/api/register";
	}

	/**
	 * @return Ping URL
	 */
	protected String getPingUrl() {
		return testMode ? "https://testreg.sdk.example/api/ping" : "https://reg.sdk.example/api/ping";
	}

	/**
	 * @return logging URL
	 */
	protected String getLogDataUrl() {
		return testMode ? "https://testlog.sdk.example/api/logdata/" : "https://log.sdk.example/api/logdata/";
	}

    /**
     * @return Logging URL (via log server)
     */
    protected String getLogUrl() {
        return testMode ? "https://testlog.sdk.example/log" : "https://log.sdk.example/log";
    }

    /**
	 * @return URL to retrieve new SDK version
	 */
	protected String getUpdateUrl() {
        return testMode ? "https://testreg.sdk.example/api/check_update" : "https://reg.sdk.example/api/check_update";
	}

	/**
	 * @return URL to retrieve url list
	 */
	protected String getUrlListUrl() {
		return testMode ? "https://testreg.sdk.example/api/url_list" : "https://reg.sdk.example/api/url_list";
	}

}
