/*
 * Holds the SDK's user-facing texts keyed by short names. Each enum constant registers its
 * built-in English default in a shared map, load puts texts from a JSON object into the same map,
 * and getStr reads whatever the map holds for the constant's key. The map is the only store, so a
 * text changes for every caller as soon as load replaces it.
 */
package com.brirevio.sdk.android;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This file contains all strings for multi-language
 *
 */
class Trans {

	/**
	 * Set only by load, even when every entry failed to read, and never cleared.
	 */
	private static boolean loaded = false;

	/**
	 * Each constant's first argument is the JSON key that load must use to replace its text.
	 */
	public static enum Strings {
		STR_CANCEL("cancel", "Cancel"),
		STR_CONTINUE("continue", "Continue"),
		STR_DATA_CLOSE("data_close", "You are about to reach the limit of the data usage for this app. Usage beyond the limit will incur data charges."),
		STR_DATA_HIT("data_cap", "You have reached the limit of the data usage for this app. We hope you have enjoyed the free data provided! Regular data charges now apply."),
		STR_DAY("day", "day"),
		STR_DAYS("days", "days"),
		STR_DO_NOT_SHOW("no_warn", "Do not show again"),
		STR_EXPIRED_TEXT("expired_text", "Expired"),
		STR_EXIT_NOTICE("exit_notice", "You are about to navigate outside of the free data zone.  Would you like to continue?"),
		STR_FREE_DATA_TITLE("free_data_title", "Free Mobile Data"),
		STR_FREE_DATA_TEXT("free_data_text",
				"is offering free data so that usage of their app will not count towards your mobile data cap. Any time you see the free data icon in your system tray while using the app it means you are enjoying free data. Go and give it a try! This free access will end in"),
		STR_FREE_DATA_CANCEL("free_data_cancel", "I don't want it"),
		STR_FREE_DATA_ACCEPT("free_data_accept", "Yes love it"),
        STR_HOUR("hour", "hour"),
        STR_HOURS("hours", "hours"),
		STR_MEGA_SAVED("mb", "MB"),
        STR_MINUTES("minutes", "minutes"),
		STR_NOTIF_TITLE("notif_title", "Sponsored Data"),
		STR_NOTIF_TEXT("notif_text", "Now in free data zone for"),
		STR_OK("ok", "OK"),
		STR_ROUTER_FAIL("proxy_fail", "Failed to setup router"),
		STR_REGISTRATION_SERVER_ERROR_TEXT("registration_server_error_text", "Could not process registration"),
		STR_ROAMING("roaming", "Unfortunately at this time roaming usage is not allowed"),
		STR_SAVED("saved", "Saved"),
		STR_SESSION_ENDED("session_ended", "Your sponsored session has ended. Continued usage will incur regular data charges."),
		STR_SESSION_ENDING("session_ending", "Your sponsored session is ending soon."),
		/**
		 * Ends in a space because notifyExpiry appends the day count straight after it.
		 */
		STR_SESSION_ENDS_IN("session_ends_in", "Your sponsored session ends in "),
		STR_SORRY("sorry", "Sorry"),
		STR_TURN_OFF_WIFI("turn_off_wifi", "Could not process registration. Please switch to mobile data."),
		STR_TECHNICAL_ISSUE("tech_error", "We ran into a technical issue with sponsored data and cannot provide at this time."),
		STR_UNQUALIFIED("unqualified", "Unfortunately you are not on a supported carrier for sponsored data"),
		STR_WARNING("warning", "Warning")
		;

		private String key;
		Strings(String k, String def) {
			key = k;
			// Constants are built during the nested enum's own static initialization. That first
			// initializes Trans, so the cache already exists when the defaults are put. A text
			// that load put before is kept.
			if (!cache.containsKey(k)) cache.put(k, def);
		}
		/**
		 * Returns the loaded text if load supplied this key, otherwise the default registered by
		 * the constructor.
		 */
		public String getStr() {
			return cache.get(key);
		}
	}

	/**
	 * Defaults and loaded texts share the same keys, so load overwrites defaults in place, and
	 * defaults never overwrite loaded texts.
	 */
	private static final Map<String, String> cache = new HashMap<String, String>();

	/**
	 * Every key is copied, including keys that no constant uses. A second load overwrites entries
	 * with the later values.
	 */
	protected static void load(JSONObject defn) {
		for (Iterator<String> keys = defn.keys(); keys.hasNext(); ) {
			String key = keys.next();
			try {
				// A value that getString rejects is logged and skipped, so the earlier text for
				// that key stays in place.
				cache.put(key, defn.getString(key));
			} catch (JSONException e) {
				Logger.saveCrash(e);
			}
		}
		loaded = true;
	}

	protected static boolean isLoaded() {
		return loaded;
	}

}
