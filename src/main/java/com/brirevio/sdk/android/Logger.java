/*
 * Collects log events, per-host counts and the latest crash trace, then uploads them as a
 * form-encoded POST over HTTPS to the log endpoint. recordEvent appends to the static pendingLogs
 * array and starts an upload once it passes 50 entries on Wi-Fi or 100 on any connection.
 * postToServer runs each upload on a new thread under the Logger class lock, and a LogChecks
 * object decides whether to send, what to clear on HTTP 200 and what to reset afterwards.
 * loadPendingLogs must run first, because it sets the context that the other methods check. When
 * offline, flushLogs writes unsent logs to a private file, and loadPendingLogs later reads that
 * file and deletes it.
 */
package com.brirevio.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Logger {
    /**
     * Events waiting to upload, each a JSON object with timestamp, event and data; it is replaced
     * rather than cleared after a successful upload.
     */
    private static JSONArray pendingLogs = new JSONArray();
    /**
     * Number of countHost calls per host since the last successful hosts upload.
     */
    private static HashMap<String, AtomicInteger> hostCounts = new HashMap<>();
    /**
     * Set by recordEvent before a threshold upload and reset by logsCheck.postCheck, so only one
     * threshold upload is started at a time.
     */
    private static AtomicBoolean uploading = new AtomicBoolean(false);
    /**
     * Set only by loadPendingLogs; while it is null, saveCrash, recordEvent and the stored-crash
     * methods do nothing.
     */
    private static Context context = null;

    protected static void loadPendingLogs(final Context context) {
        Logger.context = context;
        // Reset before reading, so a missing or unreadable file leaves an empty list.
        pendingLogs = new JSONArray();
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            fileInputStream = context.openFileInput("f888a908-d43e-8574-af36-20ddcdbyy65b");
            objectInputStream = new ObjectInputStream(fileInputStream);
            Object object = objectInputStream.readObject();
            // The file holds the JSON text that flushLogs wrote as a single serialized String; any
            // other object is ignored.
            if (object instanceof String) {
                pendingLogs = new JSONArray((String) object);
            }
            objectInputStream.close();
            fileInputStream.close();
            // Deleted after a successful read so the same entries are not loaded twice; from here
            // on they live only in memory until they are uploaded or flushed.
            context.deleteFile("f888a908-d43e-8574-af36-20ddcdbyy65b");
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            // Other failures, such as corrupt contents, become the stored crash trace; a missing
            // file is skipped silently.
            saveCrash(e);
        } finally {
            // Closes again in case the read failed part-way; errors from closing are ignored.
            try {
                if (fileInputStream != null) fileInputStream.close();
                if (objectInputStream != null) objectInputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps only the latest stack trace under the "crash" key, overwriting any earlier one; commit
     * writes synchronously.
     */
    protected static void saveCrash(final Exception e) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences("lf_log_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String s = stringWriter.toString();
            editor.putString("crash", s);
            editor.commit();
        }
    }

    /**
     * The stored copy stays until an upload of it gets HTTP 200 and crashCheck.onSuccess clears
     * it, so a failed send is retried on the next call.
     */
    protected static void reportStoredCrash() {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences("lf_log_setting", Context.MODE_PRIVATE);
            String crash = sharedPref.getString("crash", null);
            if (crash != null) {
                reportCrash(crash);
            }
        }
    }

    private static void clearStoredCrash() {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences("lf_log_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Putting null for the key removes it, so reportStoredCrash then finds nothing.
            editor.putString("crash", null);
            editor.commit();
        }
    }

    /**
     * Uses the same class lock as recordEvent and the upload thread. The first call for a host
     * stores 1 and later calls increment it, so three calls give 3.
     */
    protected static synchronized void countHost(final String host) {
        if (!hostCounts.containsKey(host)) {
            hostCounts.put(host, new AtomicInteger(1));
        } else {
            hostCounts.get(host).incrementAndGet();
        }
    }

    protected static synchronized void recordEvent(final long level, final String event, String data) {
        if (context != null) {
            // An event is kept only when its level is at most SdkState.logLevel; with logLevel 3,
            // for example, a level-4 debug event is dropped.
            if (level <= SdkState.logLevel) {
                JSONObject entry = new JSONObject();
                try {
                    long time = System.currentTimeMillis() / 1000;
                    entry.put("timestamp", time);
                    entry.put("event", event);
                    entry.put("data", data);
                    pendingLogs.put(entry);
                    // At 51 entries an upload starts only on Wi-Fi; from 101 entries any
                    // connection that RouterController.isConnected reports is enough.
                    boolean shouldSend = (pendingLogs.length() > 50 && isWifiConnected()) || (pendingLogs.length() > 100 && RouterController.isConnected(context));
                    if (shouldSend) {
                        // Only the caller that flips the flag from false starts the upload, so
                        // further entries added during that upload do not start another one.
                        if (uploading.compareAndSet(false, true)) {
                            sendPendingLogs();
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    protected static void logDebug(String msg) {
        // Applies the same level test as recordEvent but first, so a disabled debug call never
        // takes the class lock.
        if (SdkState.logLevel >= 4) recordEvent(4, "debug", msg);
    }

    /**
     * Hooks for one kind of upload: preCheck runs on the upload thread under the Logger lock and
     * decides whether to send, onSuccess runs only after HTTP 200, and postCheck runs when the
     * thread ends, whether or not anything was sent.
     */
    protected interface LogChecks {
        boolean preCheck();

        void onSuccess();

        void postCheck();
    }

    private static LogChecks crashCheck = new LogChecks() {
        @Override
        public boolean preCheck() {
            // Crash uploads need only a connection; success removes the stored trace.
            return RouterController.isConnected(context);
        }

        @Override
        public void onSuccess() {
            clearStoredCrash();
        }

        @Override
        public void postCheck() {
        }
    };

    private static LogChecks hostsCheck = new LogChecks() {
        @Override
        public boolean preCheck() {
            // Skips the upload when no hosts were counted; success drops all counts.
            return hostCounts.size() > 0 && RouterController.isConnected(context);
        }

        @Override
        public void onSuccess() {
            hostCounts.clear();
        }

        @Override
        public void postCheck() {
        }
    };

    private static LogChecks logsCheck = new LogChecks() {
        // Length of pendingLogs when preCheck ran, which is the number of leading entries this
        // upload covers.
        private int pendingCount;

        @Override
        public boolean preCheck() {
            if (RouterController.isConnected(context) && pendingLogs.length() != 0) {
                pendingCount = pendingLogs.length();
                return true;
            }
            return false;
        }

        @Override
        public void onSuccess() {
            // Entries added after preCheck are kept: if 60 were counted and 63 exist now, the last
            // three move to a fresh list and the first 60 are dropped.
            if (pendingLogs.length() == pendingCount) {
                pendingLogs = new JSONArray();
            } else {
                JSONArray temp = pendingLogs;
                pendingLogs = new JSONArray();
                try {
                    for (int i = pendingCount; i < temp.length(); i++) pendingLogs.put(temp.get(i));
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void postCheck() {
            // Clears the flag that recordEvent set, so the next threshold upload can start.
            uploading.set(false);
        }
    };

    private static void postToServer(final Object data, final LogChecks checks) {
        // Nothing is sent without the auth value, but postCheck still runs so the uploading flag
        // is released.
        if (SdkState.hmac == null) {
            checks.postCheck();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The lock is held for the whole request, so recordEvent and countHost block
                    // until the response arrives.
                    synchronized (Logger.class) {
                        if (!checks.preCheck()) {
                            checks.postCheck();
                            return;
                        }
                        URL url = new URL(ServerEndpoints.getInstance().getLogUrl());
                        // Proxy.NO_PROXY sends the request directly and ignores any configured
                        // proxy.
                        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
                        connection.setUseCaches(false);
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("x-tf-access", "yes");
                        connection.setRequestProperty("x-log-auth", SdkState.hmac);
                        OutputStream out = connection.getOutputStream();
                        // LinkedHashMap keeps the form fields in the order they are put.
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("device_id", SdkState.getDeviceId(context));
                        params.put("app_id", SdkState.appId);
                        params.put("version", "1.0");
                        // Pending logs are the list preCheck counted, which an earlier upload
                        // may have replaced since this one was queued.
                        params.put("data", checks == logsCheck ? pendingLogs : data);
                        StringBuilder postData = new StringBuilder();
                        for (Map.Entry<String, Object> param : params.entrySet()) {
                            if (postData.length() != 0) postData.append('&');
                            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                            postData.append('=');
                            // String.valueOf turns each JSON array into its JSON text, which is
                            // then URL-encoded as UTF-8.
                            postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                        }
                        out.write(postData.toString().getBytes("UTF-8"));
                        out.close();
                        // Any other status leaves the data in place for a later attempt.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            checks.onSuccess();
                        }
                    }
                } catch (Exception e) {
                    // Failures during the request become the stored crash trace for
                    // reportStoredCrash.
                    saveCrash(e);
                } finally {
                    checks.postCheck();
                }
            }
        }).start();
    }

    protected static void reportCrash(final String crashData) {
        try {
            JSONObject entry = new JSONObject();
            long time = System.currentTimeMillis() / 1000;
            // Uses the key "time", unlike the "timestamp" key that recordEvent writes.
            entry.put("time", time);
            entry.put("event", "crash");
            entry.put("data", crashData);
            JSONArray outgoing = new JSONArray();
            outgoing.put(entry);
            postToServer(outgoing, crashCheck);
        } catch (Exception e) {
        }
    }

    protected static void sendPendingLogs() {
        try {
            // Not guarded by the uploading flag, so it can run beside a threshold upload; the
            // Logger lock makes the two run one after the other.
            postToServer(pendingLogs, logsCheck);
        } catch (Exception e) {
        }
    }

    protected static void sendHostCounts() {
        try {
            JSONObject entry = new JSONObject();
            long time = System.currentTimeMillis() / 1000;
            entry.put("time", time);
            entry.put("event", "hosts");
            entry.put("data", hostCounts);
            JSONArray outgoing = new JSONArray();
            outgoing.put(entry);
            postToServer(outgoing, hostsCheck);
        } catch (Exception e) {
        }
    }

    protected static void flushLogs() {
        // Online, both uploads start; offline, only the pending logs are written to the file that
        // loadPendingLogs reads back, and host counts are not saved.
        if (RouterController.isConnected(context)) {
            sendPendingLogs();
            sendHostCounts();
        } else {
            FileOutputStream fileOutputStream = null;
            ObjectOutputStream objectOutputStream = null;
            try {
                fileOutputStream = context.openFileOutput("f888a908-d43e-8574-af36-20ddcdbyy65b", Context.MODE_PRIVATE);
                objectOutputStream = new ObjectOutputStream(fileOutputStream);
                // Stored as a JSON string so that loadPendingLogs can rebuild the array with new
                // JSONArray.
                objectOutputStream.writeObject(pendingLogs.toString());
                objectOutputStream.close();
                fileOutputStream.close();
            } catch (Exception e) {
                saveCrash(e);
            }
        }
    }

    private static boolean isWifiConnected() {
        // Needs a non-null context; recordEvent calls this only after its own context check. A
        // device with no Wi-Fi network info counts as not connected.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }
}
