/*
 * Tests that starting HelloCpp registers its listeners and social delegates with the
 * ActivityEventDispatcher singleton and sets up crash reporting, notifications and billing. It
 * also checks that lifecycle events, activity results, saved state and the back key reach
 * registered listeners in a fixed order. Every Recorder appends "name:event" strings to one shared
 * list, so a single list captures the order across both listener kinds.
 */
package com.drasano.fishepic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.drasano.ActivityEventDispatcher;
import com.drasano.ActivityEventDispatcher.EventType;
import com.drasano.ActivityEventDispatcher.KeyType;
import com.drasano.AppTestCase;
import com.drasano.SWavesHelper;

import me.tango.fishepic.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class HelloCppTest extends AppTestCase {
    /**
     * Each callback writes to a list shared by all recorders, so the list shows relative order
     * between them. onKeyPressed returns false, which leaves every key unconsumed.
     * onSaveInstanceState stores "saved" under the recorder's own name.
     */
    static class Recorder extends ActivityEventDispatcher.Listener {
        final List<String> seen;
        final String name;
        Recorder(String name, List<String> seen) { this.name = name; this.seen = seen; }
        @Override public String getName() { return name; }
        @Override public void onEvent(EventType e) { seen.add(name + ":" + e); }
        @Override public boolean onKeyPressed(KeyType key) { seen.add(name + ":" + key); return false; }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { seen.add(name + ":result " + requestCode); }
        @Override public void onSaveInstanceState(Bundle outState) { outState.putString(name, "saved"); }
    }

    @Test
    public void startRegistersTheDelegatesAndSetsUpTheApp() throws Exception {
        ActivityEventDispatcher dispatcher = ActivityEventDispatcher.Instance();
        List<String> listeners = new ArrayList<>();
        for (ActivityEventDispatcher.Listener l : dispatcher._listeners) listeners.add(l.getClass().getSimpleName());
        // The exact order of _listeners is asserted, so adding or reordering a registration in
        // HelloCpp breaks this test.
        assertEquals(List.of("ChartboostImpl", "AdjustImpl", "BrireVioDelegate"), listeners);
        assertEquals("facebook", dispatcher._socialDelegates.get(0).getName());
        assertEquals("tango", dispatcher._socialDelegates.get(1).getName());
        assertSame(activity, Crashlytics.startedWith);
        assertFalse(ShadowLog.getLogsForTag("sdk.FacebookKeyHash:").isEmpty());
        assertSame(HelloCpp.class, SWavesHelper.notificationClass);
        assertEquals(R.drawable.icon, SWavesHelper.notificationIcon);
        assertTrue(game().contains("IAP.onSetupFinished(true)"));
    }

    @Test
    public void lifeCycleKeysResultsAndStateReachTheListeners() {
        List<String> seen = new ArrayList<>();
        Recorder listener = new Recorder("listener", seen);
        Recorder social = new Recorder("social", seen);
        ActivityEventDispatcher.Instance().addListener(listener);
        ActivityEventDispatcher.Instance().addSocialDelegate(social);
        // Selecting "social" by name makes that recorder the active social delegate; the expected
        // list below shows it then receives events next to the plain listener.
        ActivityEventDispatcher.SetSocialDelegateWithName("social");

        controller.pause().stop().restart().resume();
        activity.onActivityResult(7, 0, null);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        activity.onBackPressed();

        // Lifecycle events and the back key go to the plain listener first and the social delegate
        // second, while the activity result goes to the social delegate first. restart() shows up
        // as Start.
        assertEquals(List.of("listener:Pause", "social:Pause", "listener:Stop", "social:Stop",
                "listener:Start", "social:Start", "listener:Resume", "social:Resume",
                "social:result 7", "listener:result 7", "listener:Back", "social:Back"), seen);
        assertEquals("saved", state.getString("listener"));
        assertEquals("saved", state.getString("social"));
        // Both recorders return false from onKeyPressed, so nobody consumes the back key and the
        // default handling finishes the activity.
        assertTrue("the back key nobody consumed finishes the activity", activity.isFinishing());
    }
}
