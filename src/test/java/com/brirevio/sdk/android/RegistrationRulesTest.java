/*
 * Checks RegistrationCache: its Java serialization, which writes one JSON string; its typed field
 * reads; and the static store/load pair that updates a saved registration. It also checks how
 * RouterController.formatRemaining picks a unit for a time left.
 */
package com.brirevio.sdk.android;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {
    @Test
    public void registrationIsWrittenAndReadBackAsOneJsonString() throws Exception {
        JSONObject data = new JSONObject().put("response", 200).put("hmac", "abc").put("max_data", 5L).put("accepted", 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new RegistrationCache(RuntimeEnvironment.getApplication(), data));
        }
        // Read as ISO-8859-1, the serialized bytes contain the JSON text verbatim, which shows the
        // object is written as that one string.
        assertTrue(bytes.toString("ISO-8859-1").contains(data.toString()));
        RegistrationCache back = (RegistrationCache) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(data.toString(), back.toString());
        // Response 200 reads as ok, and accepted 2 reads as rejected.
        assertTrue(back.isOk());
        assertTrue(back.isRejected());
        assertEquals("abc", back.getString(RegDataStore.Fields.Hmac));
        // Reading a field as the wrong type gives "" or 0 instead of throwing.
        assertEquals("a field of another type reads empty", "", back.getString(RegDataStore.Fields.MaxData));
        assertEquals(0, back.getLong(RegDataStore.Fields.Hmac));

        RegistrationCache.store(RuntimeEnvironment.getApplication(), RegDataStore.Fields.Accepted, 1);
        // On a device with nothing saved, store writes nothing, so load still gives null. Once the
        // cache is saved, the same store sets accepted to 1, which no longer reads as rejected.
        assertNull("nothing stored yet, nothing to update", RegistrationCache.load(RuntimeEnvironment.getApplication()));
        back.save(RuntimeEnvironment.getApplication());
        RegistrationCache.store(RuntimeEnvironment.getApplication(), RegDataStore.Fields.Accepted, 1);
        assertFalse(RegistrationCache.load(RuntimeEnvironment.getApplication()).isRejected());
    }

    @Test
    public void remainingTimeIsShownInItsLargestWholeUnit() {
        long now = System.currentTimeMillis() / 1000;
        // The largest whole unit wins, so one day plus two hours shows "1 day" and 7300 seconds
        // shows "2 hours". Ninety seconds shows "1 minutes" with the plural kept, under 60 seconds
        // gives null, and a past time gives "Expired".
        assertEquals("2 days", RouterController.formatRemaining(now + 2 * 86400 + 100));
        assertEquals("1 day", RouterController.formatRemaining(now + 86400 + 7200));
        assertEquals("2 hours", RouterController.formatRemaining(now + 7300));
        assertEquals("1 hour", RouterController.formatRemaining(now + 3700));
        assertEquals("1 minutes", RouterController.formatRemaining(now + 90));
        assertNull(RouterController.formatRemaining(now + 59));
        assertEquals("Expired", RouterController.formatRemaining(now - 1));
    }
}
