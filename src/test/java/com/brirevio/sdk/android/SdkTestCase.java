package com.brirevio.sdk.android;

import com.drasano.AppTestCase;
import com.drasano.Host;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * The app started by a user whose registration an earlier run saved, with the router service
 * started as Android starts it.
 */
public abstract class SdkTestCase extends AppTestCase {
    /** The registration as RegistrationTask saves the server's answer. */
    protected JSONObject registration() throws Exception {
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
        try {
            new RegistrationCache(RuntimeEnvironment.getApplication(), registration()).save(RuntimeEnvironment.getApplication());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void startRouterService() throws Exception {
        Host.runStartedServices();
        idle();
    }

    protected static int routerPort() throws Exception {
        return RouterService.getRouterPort();
    }

    /** Waits up to five seconds for the condition, running the main thread meanwhile. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            idle();
        }
    }
}
