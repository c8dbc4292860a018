/*
 * Checks how ActivityEventDispatcher routes events. Plain listeners get each event in the order
 * they were added, then only the social delegate chosen by name gets it. A back-key press stops at
 * the first receiver that returns true. Every listener made by listener() appends "name:event" to
 * seen, so the order of seen is the order of delivery.
 */
package com.drasano;

import static org.junit.Assert.*;

import com.drasano.ActivityEventDispatcher.EventType;
import com.drasano.ActivityEventDispatcher.KeyType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityEventDispatcherTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    final List<String> seen = new ArrayList<>();

    ActivityEventDispatcher.Listener listener(final String name, final boolean consumesBack) {
        return new ActivityEventDispatcher.Listener() {
            @Override public String getName() { return name; }
            @Override public void onEvent(EventType e) { seen.add(name + ":" + e); }
            // consumesBack is the answer for every key, not only Back.
            @Override public boolean onKeyPressed(KeyType key) { seen.add(name + ":" + key); return consumesBack; }
        };
    }

    @Test
    public void socialDelegateIsChosenByNameAndKeptForAnUnknownName() {
        ActivityEventDispatcher d = new ActivityEventDispatcher();
        ActivityEventDispatcher.Listener a = listener("a", false), b = listener("b", false);
        d.addSocialDelegate(a);
        d.addSocialDelegate(b);
        // The null delegate is not kept, so the count stays at two.
        d.addSocialDelegate(null);
        assertEquals(2, d._socialDelegates.size());
        d.setSocialDelegateWithName("b");
        assertSame(b, d._socialDelegate);
        // An unknown name keeps the current delegate, but a null name clears it.
        d.setSocialDelegateWithName("nobody");
        assertSame(b, d._socialDelegate);
        d.setSocialDelegateWithName(null);
        assertNull(d._socialDelegate);
    }

    @Test
    public void eventsGoToListenersInOrderThenToTheSocialDelegateOnly() {
        ActivityEventDispatcher d = new ActivityEventDispatcher();
        d.addListener(listener("first", false));
        d.addListener(listener("second", false));
        // "other" is registered but never selected, so it must not appear in seen.
        d.addSocialDelegate(listener("other", false));
        d.addSocialDelegate(listener("social", false));
        d.setSocialDelegateWithName("social");
        d.onEvent(EventType.Pause);
        assertEquals(List.of("first:Pause", "second:Pause", "social:Pause"), seen);
    }

    @Test
    public void aConsumedBackKeyStopsAtTheListenerThatConsumedIt() {
        ActivityEventDispatcher d = new ActivityEventDispatcher();
        d.addListener(listener("first", false));
        d.addListener(listener("consumer", true));
        d.addListener(listener("after", false));
        d.addSocialDelegate(listener("social", true));
        d.setSocialDelegateWithName("social");
        assertTrue(d.onKeyPressed(KeyType.Back));
        // "after" and the social delegate never run, because "consumer" returned true.
        assertEquals(List.of("first:Back", "consumer:Back"), seen);

        seen.clear();
        // Removing index 1 takes out "consumer", so both remaining listeners return false and the
        // press reaches the social delegate, whose true becomes the result.
        d._listeners.remove(1);
        assertTrue("the social delegate's answer is the dispatcher's", d.onKeyPressed(KeyType.Back));
        assertEquals(List.of("first:Back", "after:Back", "social:Back"), seen);
    }
}
