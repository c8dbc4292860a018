/*
 * Tests the SDK helpers that turn a JSON string into a string map, copy a Bundle into a JSONObject
 * and fill a Bundle from a JSON string. It runs on the plain Robolectric runner because only
 * Bundle is needed, not a launched activity.
 */
package com.drasano.sdk;

import static org.junit.Assert.*;

import android.os.Bundle;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonHelpersTest {
    @Test
    public void stringMapKeepsEachValuesTextForm() {
        // null and "" give null, while text that is not JSON gives an empty map and does not
        // throw.
        assertNull(SDK.getStringMapWithJSONString(null));
        assertNull(SDK.getStringMapWithJSONString(""));
        assertTrue(SDK.getStringMapWithJSONString("not json").isEmpty());
        // Every value keeps its text form: the number 1 becomes "1" and the nested object stays as
        // its JSON text.
        Map<String, String> map = SDK.getStringMapWithJSONString("{\"a\":1,\"b\":{\"c\":2},\"d\":\"x\"}");
        assertEquals("1", map.get("a"));
        assertEquals("{\"c\":2}", map.get("b"));
        assertEquals("x", map.get("d"));
    }

    @Test
    public void bundleToJsonCopiesOnlyTheKnownTypes() throws Exception {
        Bundle values = new Bundle();
        values.putString("s", "v");
        values.putInt("i", 2);
        values.putDouble("d", 1.5);
        values.putBoolean("b", true);
        values.putLong("l", 5L);
        values.putFloat("f", 1f);
        JSONObject js = new JSONObject().put("s", "old");
        // The existing "s" is overwritten. Only String, int, double and boolean values are copied;
        // the long and the float are left out.
        SDK.setJSONObjectWithBundle(js, values);
        assertEquals("v", js.getString("s"));
        assertEquals(2, js.getInt("i"));
        assertEquals(1.5, js.getDouble("d"), 0);
        assertTrue(js.getBoolean("b"));
        assertFalse(js.has("l"));
        assertFalse(js.has("f"));
    }

    @Test
    public void jsonToBundleCopiesScalarsAndSkipsTheRest() throws Exception {
        assertNull(SDK.setBundleWithJSONString(new Bundle(), ""));
        Bundle values = new Bundle();
        // The returned object holds all 8 keys, but the Bundle gets only the string, int, boolean
        // and double. 9999999999 is beyond int range and is skipped, as are the object, the array
        // and null.
        JSONObject js = SDK.setBundleWithJSONString(values, "{\"s\":\"v\",\"i\":2,\"b\":false,\"d\":1.5,\"big\":9999999999,\"o\":{},\"a\":[1],\"n\":null}");
        assertEquals(8, js.length());
        assertEquals("v", values.getString("s"));
        assertEquals(2, values.getInt("i"));
        assertFalse(values.getBoolean("b", true));
        assertEquals(1.5, values.getDouble("d"), 0);
        for (String skipped : new String[] {"big", "o", "a", "n"}) assertFalse(skipped, values.containsKey(skipped));
        // A null Bundle is tolerated: the JSON is still parsed and returned.
        assertNotNull(SDK.setBundleWithJSONString(null, "{\"s\":1}"));
        try {
            // Malformed JSON throws JSONException, unlike "" above, which gives null.
            SDK.setBundleWithJSONString(values, "{bad");
            fail();
        } catch (JSONException expected) {
        }
    }
}
