/*
 * Base for tests that run the whole app. startApp clears process-wide singletons and prepares the
 * host, then lets a subclass seed saved state. It then brings HelloCpp up through its launch
 * lifecycle and starts the services that launch requested. stopApp tears the activity down and
 * handles the services it stopped. game() reads the lines logged under "cocos2dcpp" once the GL
 * thread has caught up.
 */
package com.drasano;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.drasano.fishepic.HelloCpp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts HelloCpp as Android launches it, on the host that Host prepares, after a fresh process
 * would have left the dispatcher empty, with the services it asks for; destroys it after the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<HelloCpp> controller;
    protected HelloCpp activity;

    @Before
    public void startApp() throws Exception {
        // What a new process starts without: the dispatcher and the singletons bound to the old app.
        ActivityEventDispatcher._inst = null;
        // Both keep a static instance from the previous test's application; clearing them makes
        // them rebuild against this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Class.forName("com.brirevio.sdk.android.Notifier"), "instance", null);
        Host.prepare();
        // Runs after Host.prepare, so overrides see the prepared application, and before
        // buildActivity, so onCreate reads what they saved.
        beforeLaunch();
        controller = Robolectric.buildActivity(HelloCpp.class).setup();
        activity = controller.get();
        // Robolectric only records startService calls made during setup; this creates and starts
        // those services.
        Host.runStartedServices();
        idle();
    }

    /** What an earlier run of the app left on the device. */
    protected void beforeLaunch() {
    }

    @After
    public void stopApp() throws Exception {
        // Skips the lifecycle calls when a test has already destroyed the activity, for example by
        // calling stopApp itself.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Host.runStartedServices();
    }

    /** Runs what was posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game received, once the GL thread has run all it was handed. */
    protected List<String> game() throws InterruptedException {
        // The countdown is queued behind everything already handed to the GL thread, so when the
        // latch opens those tasks have run; after five seconds the log is read anyway.
        CountDownLatch done = new CountDownLatch(1);
        activity.runOnGLThread(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2dcpp")) {
            received.add(item.msg);
        }
        return received;
    }
}
