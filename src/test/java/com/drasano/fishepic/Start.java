/*
 * Launches HelloCpp under Robolectric with the host's servers running, waits for a BrireVio
 * session, then runs the services the app started. It prints the registered listeners and social
 * delegates and finally tears the activity down. Host.prepare and the servers start before setup
 * so that the app's startup calls find them.
 */
package com.drasano.fishepic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drasano.ActivityEventDispatcher;
import com.brirevio.sdk.android.BrireVio;
import com.drasano.Host;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.host.ReceiptServer;
import stubs.host.SdkServer;
import stubs.host.SponsorProxy;

/**
 * The start: launches HelloCpp under Robolectric, as Android would, and prints its log. It does
 * only the host's part (Host); what the app registers and runs, it does itself.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Host.prepare();
        SdkServer.start();
        ReceiptServer.start();
        SponsorProxy.start();
        ActivityController<HelloCpp> app = Robolectric.buildActivity(HelloCpp.class).setup();
        // Polls at most 50 times with 20 ms sleeps, about one second in all, idling the main
        // looper each round so posted callbacks can run. The run goes on even if no session became
        // active.
        for (int i = 0; i < 50 && !BrireVio.zActiveSession(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== HelloCpp registered:");
        for (ActivityEventDispatcher.Listener l : ActivityEventDispatcher.Instance()._listeners)
            System.out.println("   listener " + l.getClass().getSimpleName());
        for (ActivityEventDispatcher.Listener l : ActivityEventDispatcher.Instance()._socialDelegates)
            System.out.println("   social delegate " + l.getName());

        app.pause().stop().destroy();
        // After destroy, waits up to five seconds for a task posted to the GL thread. The await
        // result is not checked, so a timeout does not fail the run.
        CountDownLatch gl = new CountDownLatch(1);
        app.get().runOnGLThread(gl::countDown);
        gl.await(5, TimeUnit.SECONDS);
    }
}
