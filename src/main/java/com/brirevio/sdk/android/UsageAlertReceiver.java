/*
 * On each broadcast, while the SDK is registered, this receiver checks the data limit first and
 * runs the session expiry check only when the data check returns false. Both checks store the last
 * state they acted on in one preferences file through saveIfChanged, so each warning or usage
 * report fires once per change of state, not on every broadcast. Warnings are shown through
 * BrireVio.showAlertDefault. Going over the limit or past the session end stops the proxy.
 * reportUsage posts the bytes used since the last successful report on a background thread.
 */
package com.brirevio.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Checks data usage and session expiry and shows warnings
 *
 */
class UsageAlertReceiver extends BroadcastReceiver {

	/**
	 * How many seconds in a day
	 */
	private final int dayInSeconds = 86400;

	/**
	 * How many bytes in a megabyte * 5
	 */
	private final int dataWarnBytes = 1048576 * 5;

	/**
	 * These markers share dataKey with the 5 MB usage buckets, so they differ from any bucket.
	 */
	private final long dataCloseCode = -1;
	/**
	 * Stored under dataKey once the over-limit warning has been shown.
	 */
	private final long dataHitCode = -2;
	/**
	 * The two session markers are stored under expireKey next to day counts. A count only reaches
	 * them if more than a million days are left.
	 */
	private final long sessionEndingCode = 1000000;
	private final long sessionEndedCode = 2000000;

	/**
	 * Both keys live in the "lf_notif_sends" preferences file.
	 */
	private final String expireKey = "lf_notif_expire";
	private final String dataKey = "lf_notif_data";

	/**
	 * A string literal is interned, so every instance synchronizes on the same object.
	 */
	private final String lockName = "com.example.sdk.notif.lock";

	/**
	 * Saves a value to the preferences, in a thread-safe manner
	 * The return value indicates whether the value was actually saved.
	 * A value will not be saved if it has already been saved and has not changed
	 */
	private boolean saveIfChanged(Context context, String key, long value) {
		// The read, comparison and write run under one lock, so two callers cannot both see the
		// old value and both return true. The default of 0 means a value of 0 is never saved: the
		// first usage bucket and a zero day count return false.
		synchronized (lockName) {
			SharedPreferences prefs = context.getSharedPreferences("lf_notif_sends", Context.MODE_PRIVATE);
			if (prefs.getLong(key, 0) != value) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(key, value);
				editor.commit();
				return true;
			}
			return false;
		}
	}

	/**
	 * Handler for when data usage status changes
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing happens until SdkState.init has found a cached registration.
		if (SdkState.registered) {
			if (!this.notifyDataUsage(context)) {
				notifyExpiry(context);
			}
		}
	}

	private boolean notifyExpiry(Context context) {
		boolean closeApp = false;
		String notice = null;
		long endTime = SdkState.sessionEnd;
		long nowTime = new Date().getTime() / 1000;
		long timeLeft = endTime - nowTime;
		// With sessionEnd set to 0, which showError does, this branch is always taken. The proxy
		// is stopped on every broadcast, but the notice is shown only once.
		if (endTime < nowTime) {
			RouterController.stopProxy(context);
			// On repeats the method returns false and skips the report.
			if (saveIfChanged(context, expireKey, sessionEndedCode)) {
				notice = Trans.Strings.STR_SESSION_ENDED.getStr();
				closeApp = true;
			} else {
				return false;
			}
		} else if (timeLeft < dayInSeconds) {
			// With under a day left, the ending notice appears once, and only when
			// BrireVio.canDisplay allows it. Otherwise the method returns without reporting.
			if (BrireVio.canDisplay() && saveIfChanged(context, expireKey, sessionEndingCode)) {
                notice = Trans.Strings.STR_SESSION_ENDING.getStr();
            } else {
                return false;
            }
		} else {
			// For example, 200000 seconds left gives 2 days. When 2 is newly stored, the notice
			// reads "...ends in 2 days". With more than 7 days left, the count is still stored and
			// usage is reported, but no notice is shown.
			long timeDays = timeLeft / dayInSeconds;
			if (saveIfChanged(context, expireKey, timeDays)) {
				// only send if day has changed
				if (timeDays <= 7) {
                    // only display if a week or less is left
                    notice = Trans.Strings.STR_SESSION_ENDS_IN.getStr();
					notice += timeDays + " " + Trans.Strings.STR_DAYS.getStr();
				}
			} else {
				return false;
			}
		}
        // Runs for every new expiry state, even when no notice is shown.
        reportUsage(context);
        Logger.sendPendingLogs();
        if (notice != null) {
            // Only the session-ended notice passes true for closing the app.
            BrireVio.showAlertDefault(Trans.Strings.STR_WARNING.getStr(), notice, closeApp);
            return true;
        } else {
            return false;
        }
	}

    /**
     * Returns true when a warning was shown or an exception was caught, and false when there is no
     * limit, while under the warning zone, or when the warning was already shown.
     */
    private boolean notifyDataUsage(Context context) {
        long maxBytes = SdkState.maxData;
        if (maxBytes == 0) {
            return false;
        }

        try {
            // update the notification
            RouterService.sendNotification(context, RouterService.ROUTER_UPDATE_NOTIF_COMMAND);

            // The total includes router bytes not yet persisted.
            long bytesUsed = RouterService.getTrafficStatistics(context).getTotalUsage();
            long bytesLeft = maxBytes - bytesUsed;

            int code;
            long ret;
            String notice = null;
            // With a 100 MB limit: 101 MB used gives the limit-hit warning; 97 MB used leaves 3
            // MB, under the 5 MB margin, so the warning that the limit is close is shown; 50 MB
            // used falls into bucket 10.
            if (maxBytes < bytesUsed) {
                // isOverDataCap reads usage again, so the proxy stops only if usage is still over
                // the limit at that moment.
                if (SdkState.isOverDataCap(context)) {
                    RouterController.stopProxy(context);
                }
                code = 1;
                ret = dataHitCode;
                notice = Trans.Strings.STR_DATA_HIT.getStr();
            } else if (bytesLeft < dataWarnBytes) {
                code = 0;
                ret = dataCloseCode;
                notice = Trans.Strings.STR_DATA_CLOSE.getStr();
            } else {
                // The bucket goes up once per 5 MB, so each new bucket triggers one report.
                // Returning false lets the expiry check still run.
                long usageBucket = bytesUsed / 1048576 / 5; // every 5 megs
                if (saveIfChanged(context, dataKey, usageBucket)) {
                    reportUsage(context);
                }
                return false;
            }
            // The markers share dataKey with the buckets. A repeated warning is suppressed, but a
            // limit-hit after a close warning is still shown because its marker differs.
            if (!saveIfChanged(context, dataKey, ret)) {
                return false;
            }
            // code 1, the limit-hit case, asks the alert to close the app.
            BrireVio.showAlertDefault(Trans.Strings.STR_WARNING.getStr(), notice, code==1);
        } catch (Exception e) {
            // After a failure the method still returns true, so the expiry check is skipped for
            // this broadcast.
            Logger.saveCrash(e);
        }
        return true;
    }

	private synchronized void reportUsage(final Context context) {
        // The Handler binds to the Looper of the calling thread, so showError's alert runs on that
        // thread and not on the worker thread.
        final Handler handler = new Handler();
        new Thread(
            new Runnable() {
                private void showError() {
                    Logger.logDebug("NF");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            BrireVio.showAlertDefault(
                                    Trans.Strings.STR_SORRY.getStr(),
                                    Trans.Strings.STR_TECHNICAL_ISSUE.getStr(),
                                    true
                            );
                            // Stopping the proxy and zeroing sessionEnd makes later expiry checks
                            // treat the session as ended.
                            RouterController.stopProxy(context);
                            SdkState.sessionEnd = 0;
                        }
                    });
                }

                @Override
                public void run() {
                    try {
                        // Without a configuration nothing is sent, and the stored total stays as
                        // it is.
                        if (BrireVio.getConfig() == null) {
                            return;
                        }
                        // Serializes reports from every receiver, so two threads cannot send the
                        // same delta before the stored total is updated.
                        synchronized (UsageAlertReceiver.class) {
                            // The posted value is the difference from the last stored total. For
                            // example, a total of 12 MB with 10 MB already reported sends 2 MB.
                            long totalBytes = RouterService.getTrafficStatistics(context).getTotalUsage();
                            long lastReportedBytes = 0;
                            SharedPreferences logPrefs = context.getSharedPreferences("lf_traffic_logs", Context.MODE_PRIVATE); // used for traffic log
                            if (logPrefs != null) {
                                lastReportedBytes = logPrefs.getLong("CoreAlertReceiver.ReportedBytestKey", 0);
                            }
                            URL postUrl = new URL(ServerEndpoints.getInstance().getLogDataUrl());
                            // Proxy.NO_PROXY makes a direct connection that bypasses any proxy.
                            HttpsURLConnection conn = (HttpsURLConnection) postUrl.openConnection(Proxy.NO_PROXY);
                            conn.setUseCaches(false);
                            conn.setDoOutput(true);
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("x-tf-access", "yes");
                            conn.setRequestProperty("x-log-auth", SdkState.hmac);
                            OutputStream post = conn.getOutputStream();
                            LinkedHashMap<String, Object> postFields = new LinkedHashMap<String, Object>();
                            postFields.put("device_id", SdkState.getDeviceId(context));
                            postFields.put("app_id", SdkState.appId);
                            postFields.put("timestamp", System.currentTimeMillis() / 1000);
                            postFields.put("bytes_used", totalBytes - lastReportedBytes);
                            StringBuilder postData = new StringBuilder();
                            // Builds a form-encoded body, with fields in insertion order joined by
                            // '&'.
                            for (Map.Entry<String, Object> param : postFields.entrySet()) {
                                if (postData.length() != 0) postData.append('&');
                                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                                postData.append('=');
                                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                            }
                            post.write(postData.toString().getBytes("UTF-8"));
                            post.close();
                            // Only a 200 response stores the new total, so after any other
                            // response the same bytes are included again in the next report.
                            if (conn.getResponseCode() == 200) {
                                if (logPrefs != null) {
                                    SharedPreferences.Editor edit = logPrefs.edit();
                                    edit.putLong("CoreAlertReceiver.ReportedBytestKey", totalBytes);
                                    edit.commit();
                                }
                            } else if (conn.getResponseCode() == 420) {
                                // A 420 response shows the technical-issue alert and ends the
                                // session through showError.
                                showError();
                            } else {
                                // Other response codes are only logged.
                                Logger.logDebug("RPF: " + conn.getResponseCode());
                            }
                        }
                    } catch (NullPointerException e) {
                        // ignored
                    } catch (Exception e) {
                        // Other failures are logged, and the stored total is left unchanged.
                        Logger.saveCrash(e);
                    }
                }
            }
        ).start();
	}
}
