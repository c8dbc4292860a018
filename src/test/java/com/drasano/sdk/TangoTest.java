/*
 * Tests the Tango bridge in an environment where Tango is not installed. Every request answers the
 * game through its callback index with error 3, and gift and share URLs in activity results are
 * passed on to the game.
 */
package com.drasano.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.drasano.ActivityEventDispatcher;
import com.drasano.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class TangoTest extends AppTestCase {
    /**
     * Collects the text after the prefix, without the closing parenthesis, for game lines that
     * start with prefix; it idles first so that posted replies have arrived.
     */
    List<String> received(String prefix) throws Exception {
        idle();
        List<String> found = new ArrayList<>();
        for (String line : game())
            if (line.startsWith(prefix)) found.add(line.substring(prefix.length(), line.length() - 1));
        return found;
    }

    @Test
    public void everyRequestsReplyReachesTheGameWithItsError() throws Exception {
        assertTrue(Tango.Init());
        assertFalse(Tango.HasSDKSupport());
        assertFalse(Tango.IsInstalled());
        assertFalse(Tango.IsLogined());
        Tango.Login(1);
        assertSame(Tango.instance(), ActivityEventDispatcher.Instance()._socialDelegate);
        Tango.GetMe(2);
        Tango.GetFriends(3);
        Tango.Share(4, "{}");
        Tango.Verify(5, "gold", "receipt", "sig");
        Tango.GetAccessToken(6);
        // Indexes 1 to 6 each get a reply whose error_code is 3 and whose error_text says Tango is
        // not installed.
        for (int index = 1; index <= 6; index++) {
            JSONObject reply = new JSONObject(received("Tango.NativeCallback(" + index + ", ").get(0));
            assertEquals(3, reply.getInt("error_code"));
            assertEquals("Tango is not installed", reply.getString("error_text"));
        }
        // Logout returns 0 at once and clears the social delegate.
        assertEquals(0, Tango.Logout(7));
        assertNull(ActivityEventDispatcher.Instance()._socialDelegate);
    }

    @Test
    public void giftAndShareUrlsInAnActivityResultReachTheGame() throws Exception {
        Tango.Init();
        // Login makes Tango the social delegate, which is how the activity results below reach it.
        Tango.Login(1);
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("tangosdk://gift?sdk_gift_id=9&level=3")));
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("http://example.org/other")));
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("tangosdk://share?x=1")));
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
        List<String> results = received("Tango.OnActivityResult(");
        assertEquals(2, results.size());
        JSONObject gift = new JSONObject(results.get(0));
        assertEquals("gift", gift.getString("type"));
        assertEquals("9", gift.getJSONObject("sdkParameters").getString("sdk_gift_id"));
        assertEquals("3", gift.getJSONObject("userParameters").getString("level"));
        assertEquals("share", new JSONObject(results.get(1)).getString("type"));
    }
}
