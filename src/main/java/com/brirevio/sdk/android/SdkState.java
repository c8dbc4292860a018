/*
 * Holds SDK-wide settings in static fields shared by the rest of the package. init stores the app
 * id, key and mode, resolves the app label, and copies session times, limits, signing values and
 * log level from the cached registration when one exists. getDeviceId derives an id once and keeps
 * it in preferences, isSessionExpired compares the stored session window with the current time in
 * seconds, and isOverDataCap compares the data limit with total usage from the traffic statistics.
 * Until init finds a cached registration, the session fields keep their defaults.
 */
package com.brirevio.sdk.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.UUID;

/**
 * Some values used in SDK
 *
 */
class SdkState {
	protected static String appId = null;
	protected static String apiKey = null;
    protected static String appLabel = null;
	protected static int mode = 0;
	protected static boolean overDataCap = false;
    protected static boolean enabled = false;
	protected static boolean registered = false;
	protected static boolean roaming = false;
	protected static long sessionEnd = 0;
	protected static long hmacId = 0;
	protected static long maxData = 0;
	protected static long pingInterval = 0;
	protected static long retryTime = 0;
	protected static long sessionStart = 0;
	protected static String hmac = null;
    protected static long logLevel = 3L;

	protected static void init(Context context, String appId, String apiKey, int mode) {
		SdkState.appId = appId;
		SdkState.apiKey = apiKey;
		SdkState.mode = mode;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (Exception ignored) {}
        // If the package lookup throws, ai stays null and the label becomes "Unknown".
        SdkState.appLabel = (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
        RegistrationCache cache = RegistrationTask.loadCached(context);
        // Without a cached registration only registered is cleared, and the other session fields
        // keep whatever values they already hold.
        if (cache == null) {
            registered = false;
        } else {
            registered = true;
			sessionStart = cache.getLong(RegDataStore.Fields.StartTime);
			// sessionEnd is taken from the Duration field, but isSessionExpired and
			// UsageAlertReceiver compare it with the current time in seconds as an end time.
			sessionEnd = cache.getLong(RegDataStore.Fields.Duration);
			maxData = cache.getLong(RegDataStore.Fields.MaxData);
			roaming = cache.isRejected();
			retryTime = cache.getLong(RegDataStore.Fields.RetryTime);
			hmac = cache.getString(RegDataStore.Fields.Hmac);
            hmacId = cache.getLong(RegDataStore.Fields.HmacId);
            pingInterval = cache.getLong(RegDataStore.Fields.PingInterval);
            logLevel = cache.getLong(RegDataStore.Fields.LogLevel);
            // A stored level of 0 is treated as unset and falls back to 3.
            if (logLevel == 0) {
                logLevel = 3L;
            }
			// overDataCap is refreshed here only when a registration is cached and maxData is
			// nonzero.
			overDataCap = SdkState.isOverDataCap(context);
        }
	}

    private static String cachedDeviceId = null;

	@SuppressLint("DefaultLocale")
	protected static String getDeviceId(Context context) {
        // The field is filled only after a new id is generated; an id already in preferences is
        // returned directly, so later calls read preferences again.
        if (cachedDeviceId == null) {
            final SharedPreferences prefs = context.getSharedPreferences("lf_device_setting", Context.MODE_PRIVATE);
            String id = prefs.getString("device_id", null);
            if (id != null)
                return id;
            TelephonyManager tManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String tmDevice;
            String androidId;
            UUID deviceUuid;
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                // When the Android id differs from this fixed value, the id is a name-based UUID
                // of its UTF-8 bytes. Otherwise the telephony device id is hashed the same way,
                // and a random UUID is used when that is null.
                if (!"9774d56d682e549c".equals(androidId)) {
                    deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                } else {
                    tmDevice = tManager.getDeviceId();
                    if (tmDevice != null) {
                        deviceUuid = UUID.nameUUIDFromBytes(tmDevice.getBytes("utf8"));
                    } else {
                        deviceUuid = UUID.randomUUID();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            prefs.edit().putString("device_id", deviceUuid.toString()).commit();
            SdkState.cachedDeviceId = deviceUuid.toString().toLowerCase();
        }
        return SdkState.cachedDeviceId;
	}

	/**
	 * Both values are in seconds. For example, with start 1000 and end 2000, a time of 2500 is
	 * expired. With both still 0, every current time is after the end, so the session counts as
	 * expired.
	 */
	protected static boolean isSessionExpired() {
        long now = new Date().getTime() / 1000;
        return sessionStart > now || sessionEnd < now;
	}

	protected static boolean isOverDataCap(Context context) {
		// A limit of 0 means no cap: the method returns false and leaves overDataCap unchanged.
		if (maxData != 0) {
			long dataUsed = RouterService.getTrafficStatistics(context).getTotalUsage();
			overDataCap = maxData < dataUsed;
			return overDataCap;
		}
		return false;
	}

}
