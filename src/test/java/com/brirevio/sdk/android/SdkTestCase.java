/*
 * Resets the SDK's static state to what a new process holds, then saves the registration that
 * registration() builds and records a recent ping before the app launches. Tests therefore start
 * as a returning, registered user. A subclass that returns null from registration() starts with
 * nothing saved. await() polls a condition while draining the main looper, for results that only
 * arrive through posted work.
 */
package com.brirevio.sdk.android;

import com.drasano.AppTestCase;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app started by a user whose registration an earlier run saved (none where registration()
 * gives null), with the router service started as Android starts it.
 */
public abstract class SdkTestCase extends AppTestCase {
    /** The registration as RegistrationTask saves the server's answer. */
    protected JSONObject registration() throws Exception {
        // Times are in seconds: with now at 1000, start_time is 940, a minute back, and duration
        // is 1000 + 259200.
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject()
                .put("response", 200)
                .put("start_time", now - 60)
                .put("duration", now + 3 * 86400)
                .put("hmac", "saved-hmac")
                .put("h_id", 7)
                .put("log", 3)
                .put("accepted", 1);
    }

    @Override
    protected void beforeLaunch() {
        // The SDK's state as a new process starts it.
        SdkState.registered = SdkState.roaming = SdkState.overDataCap = SdkState.enabled = false;
        // JUnit runs every test in one JVM, so any static left unset here would carry over from
        // the previous test.
        SdkState.sessionStart = SdkState.sessionEnd = SdkState.maxData = SdkState.retryTime = SdkState.hmacId = 0;
        SdkState.hmac = null;
        RouterController.disabled = false;
        RouterController.useLocalRouter = true;
        RouterController.remoteHost = null;
        ReflectionHelpers.setStaticField(ProxySession.class, "allowedHosts", null);
        ReflectionHelpers.setStaticField(ProxySession.class, "authToken", null);
        ProxySession.setTargets(null, 0, null, 0);
        // Cleared so this launch does not see the flag an earlier test's launch set.
        ReflectionHelpers.setStaticField(RegistrationCache.class, "configApplied", false);
        try {
            // registration() is called twice, so an override must return an equal object each
            // time; null skips both the save and the ping record.
            if (registration() != null) {
                new RegistrationCache(RuntimeEnvironment.getApplication(), registration()).save(RuntimeEnvironment.getApplication());
                // that run pinged the server just now
                RuntimeEnvironment.getApplication().getSharedPreferences("lf_ping_request", 0).edit()
                        .putLong("last_ping", System.currentTimeMillis() / 1000).commit();
            }
        } catch (Exception e) {
            // beforeLaunch cannot throw checked exceptions, so a failure to build or save the
            // registration fails the test this way.
            throw new AssertionError(e);
        }
    }

    protected static int routerPort() throws Exception {
        return RouterService.getRouterPort();
    }

    /** Waits up to five seconds for the condition, running the main thread meanwhile. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Deadline five seconds out; each pass sleeps 20 ms and runs posted main-thread work, so a
        // condition waiting on that work can become true.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            idle();
        }
    }
}
