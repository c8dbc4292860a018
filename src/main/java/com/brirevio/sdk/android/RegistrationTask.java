/*
 * Sends a registration or ping request to the server on an AsyncTask background thread and
 * delivers the resulting RegistrationCache to the listener on the main thread. doRegistration
 * builds a JSON body, encrypts it with AesCipher keyed by SdkState.apiKey, and posts it Base64-
 * and URL-encoded inside a form body; a 200 reply is decrypted the same way into a new cache that
 * is saved. Error codes may produce placeholders with Duration 0, which RegistrationCache treats
 * as expired. A static lock serializes requests with loadCached, so a cache read never interleaves
 * with a save.
 */
package com.brirevio.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

class RegistrationTask extends AsyncTask<Enums.OnRegistration, Void, RegistrationCache> {

    private final Context context;
    /**
     * Set in runRegistration from the first execute argument and read in notifyResult.
     */
    private Enums.OnRegistration listener;

    private final ServerEndpoints endpoints;
    /**
     * Passed to the listener unchanged; this class never reads it otherwise.
     */
    private boolean notifyOnDone;
    /**
     * Selects the register or ping URL and which failure codes get a placeholder.
     */
    private boolean isRegistration;

    /**
     * Static, so it is shared by every task and by loadCached.
     */
    private static final Lock LOCK = new ReentrantLock();

    @Override
    protected RegistrationCache doInBackground(Enums.OnRegistration... params) {
        return runRegistration(params);
    }

    protected RegistrationTask(ServerEndpoints endpoints, Context context, boolean isRegistration, boolean notifyOnDone) {
        super();
        this.context = context;
        this.endpoints = endpoints;
        this.isRegistration = isRegistration;
        this.notifyOnDone = notifyOnDone;
    }

    private RegistrationCache doRegistration() {
        RegistrationCache result = null;
        InputStream in = null;

        HttpURLConnection connection = null;
        try {
            Logger.recordEvent(3, "reg", "R 1");

            // Held through the network call and the save; the finally block releases it on every
            // exit, including the early return.
            LOCK.lock();

            Date start = new Date();

            String json = buildRequestBody(
                    endpoints, "ExampleSdk.v1.3",
                    RouterController.getOperatorName(context),
                    SdkState.getDeviceId(context)
            );

            Logger.recordEvent(3, "flow", json);
            AesCipher cipher = new AesCipher(SdkState.apiKey, new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'});
            byte[] bytes = cipher.encrypt(json);

            // Base64 without line breaks; it still contains characters such as + and =, hence the
            // URL encoding below.
            String base64 = new String(Base64.encode(bytes, Base64.NO_WRAP), "UTF-8");

            // Proxy.NO_PROXY makes a direct connection, ignoring any proxy configured for the
            // process.
            connection = (HttpURLConnection) new URL(isRegistration ? ServerEndpoints.getInstance().getRegisterUrl() : ServerEndpoints.getInstance().getPingUrl())
                    .openConnection(Proxy.NO_PROXY);

            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("x-tf-access", "yes");

            // This duration covers only building and encrypting the body, since the request has
            // not been sent yet.
            Logger.recordEvent(3, "info", "Registration took: " + (new Date().getTime() - start.getTime()));
            OutputStream out = connection.getOutputStream();
            // Form fields are written one by one; data must come last because its value is the
            // URL-encoded ciphertext.
            out.write(("version=1.0." + SdkState.mode).getBytes());
            out.write(("&app_id=" + SdkState.appId).getBytes());
            out.write(("&locale=" + Locale.getDefault()).getBytes());
            out.write("&data=".getBytes());

            out.write(URLEncoder.encode(base64, "UTF-8").getBytes());

            out.flush();
            out.close();

            // getResponseCode sends the request and reads the status; for errors the body comes
            // from getErrorStream, which may be null.
            int code = connection.getResponseCode();
            if (code == 200) {
                in = connection.getInputStream();
            }
            else {
                in = connection.getErrorStream();
            }

            if (code == 200) {
                Scanner scanner = new Scanner(in);
                // The \A delimiter makes Scanner return the whole body as one token, which is
                // Base64 ciphertext decrypted with the same key and IV as the request.
                byte[] decoded = Base64.decode(scanner.useDelimiter("\\A").next(), Base64.NO_WRAP);
                cipher = new AesCipher(SdkState.apiKey, new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'});
                bytes = cipher.decrypt(decoded, 0, decoded.length);
                json = new String(bytes, "UTF-8");
                Logger.logDebug("RG: " + json);
                result = new RegistrationCache(context, new JSONObject(json));
                // A failure to save or to record the start time is logged only; the received cache
                // is still returned.
                try {
                    result.save(context);

                    SharedPreferences prefs = context.getSharedPreferences(BrireVio.SPONSOR_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Records the sponsorship start in epoch seconds.
                    editor.putLong(BrireVio.SPONSOR_START, new Date().getTime() / 1000).commit();

                    scanner.close();
                }
                catch (Exception e) {
                    // the registration itself was received, so it is still returned
                    Logger.saveCrash(e);
                }
            }
            else {
                // An error answer may come with no body at all
                Scanner errorBody = new Scanner(in != null ? in : new ByteArrayInputStream(new byte[0])).useDelimiter("\\A");
                Logger.recordEvent(2, "reg", "Reg fail: " + code + ", " + (errorBody.hasNext() ? errorBody.next() : ""));

                // For a ping only 410 is handled: a saved placeholder with Response 410 and
                // Duration 0, so isOk is false and isExpired true; other ping failures return
                // null.
                if (!isRegistration) {
                    if (code == 410) {
                        JSONObject dummy = new JSONObject();
                        dummy.put(RegDataStore.Fields.Response.getName(), code);
                        dummy.put(RegDataStore.Fields.Duration.getName(), 0);
                        result = new RegistrationCache(context, dummy);
                        result.save(context);
                    }
                }
                else {
                    // These codes overwrite the stored cache with an expired empty one and return
                    // null, so the listener gets null.
                    if (code == 410 || code == 403 || code == 401 || code == 405) {
                        JSONObject dummy = new JSONObject();
                        dummy.put(RegDataStore.Fields.Duration.getName(), 0);
                        new RegistrationCache(context, dummy).save(context);
                        return null;
                    }
                    // After the alert, 420 falls through to the unsaved placeholder below.
                    if (code == 420) {
                        BrireVio.showAlertDefault(Trans.Strings.STR_SORRY.getStr(),
                                Trans.Strings.STR_TECHNICAL_ISSUE.getStr(), true);
                    }

                    // Not saved, so the earlier stored registration stays on disk while the caller
                    // gets an expired result.
                    JSONObject dummy = new JSONObject();
                    dummy.put(RegDataStore.Fields.Duration.getName(), 0);
                    result = new RegistrationCache(context, dummy);
                }
            }

        }
        catch (Exception e) {
            Logger.saveCrash(e);

            // Any exception, including a JSON or decrypt error, gives the listener null.
            result = null;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (IOException e) {
                Logger.saveCrash(e);
            }

            if (connection != null) {
                connection.disconnect();
            }

            LOCK.unlock();
        }

        return result;
    }

    protected RegistrationCache runRegistration(Enums.OnRegistration... content) {
        listener = content[0];
        return doRegistration();
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(RegistrationCache result) {
        notifyResult(result);
    }

    /**
     * Called on the main thread from onPostExecute; with no listener the result is dropped.
     */
    protected void notifyResult(RegistrationCache result) {
        if (listener != null) {
            listener.onDone(result, notifyOnDone);
        }
    }

    private String buildRequestBody(ServerEndpoints serverUrls, String version, String operatorName, String deviceId) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("app_id", SdkState.appId);
        object.put("carrier", operatorName);
        object.put("device_id", deviceId);
        // Timestamp is in epoch seconds, matching the units used for Duration.
        object.put("timestamp", new Date().getTime() / 1000);
        object.put("version", version);

        return object.toString();
    }

    /**
     * Takes the same lock as doRegistration, so it waits for a running request to finish saving.
     */
    protected static RegistrationCache loadCached(Context context) {
        RegistrationCache result = null;
        try {
            LOCK.lock();
            result = RegistrationCache.load(context);
        }
        catch (Exception e) {
            Logger.saveCrash(e);
        }
        finally {
            LOCK.unlock();
        }
        return result;
    }
}
