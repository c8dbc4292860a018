/*
 * Exercises IAP against Host's billing stub and the stub receipt servers. Each IAP call takes a
 * callback index, and the game logs each answer as "IAP.callback(<answer>, <index>)". answers()
 * polls the log until enough answers for one index have arrived. A purchase answers "Loading"
 * first and its outcome afterwards, which is why tests ask for two answers and read the second.
 */
package com.drasano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.drasano.iabutil.IabHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.host.ReceiptServer;
import stubs.host.TlsHost;

public class IAPTest extends AppTestCase {
    /** The answers the game got for one callback index, once there are as many as expected. */
    List<String> answers(int func, int expected) throws Exception {
        // Matching ", 5)" together with the prefix keeps index 5 from matching 15;
        // "IAP.callback({..}, 5)" yields "{..}".
        String suffix = ", " + func + ")";
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            List<String> found = new ArrayList<>();
            for (String line : game())
                if (line.startsWith("IAP.callback(") && line.endsWith(suffix))
                    found.add(line.substring("IAP.callback(".length(), line.length() - suffix.length()));
            // On timeout the shorter list is returned, so a missing answer shows up as a failed
            // get() or assertion, not a hang.
            if (found.size() >= expected || System.currentTimeMillis() > end) return found;
            Thread.sleep(20);
        }
    }

    static String status(String answer) throws Exception {
        return new JSONObject(answer).getString("status");
    }

    @Test
    public void setupEnablesBillingAndTellsTheGame() throws Exception {
        assertTrue(IAP.IsEnabled());
        assertTrue(game().contains("IAP.onSetupFinished(true)"));
    }

    @Test
    public void listProductsReportsKnownProductsAndInvalidIds() throws Exception {
        Host.billing.addProduct("gold", "Gold", "$0.99", 990000, "USD");
        IAP.ListProducts("gold\nsilver", 5);
        JSONObject answer = new JSONObject(answers(5, 1).get(0));
        assertEquals("Done", answer.getString("status"));
        // Unknown ids come back as one string, each id followed by a space.
        assertEquals("silver ", answer.getString("invalidIds"));
        JSONObject gold = answer.getJSONArray("list").getJSONObject(0);
        assertEquals("gold", gold.getString("id"));
        assertEquals("$0.99", gold.getString("price"));
        // The stub's 990000 micro-units becomes 0.99 here.
        assertEquals(0.99, gold.getDouble("priceAmount"), 1e-9);
        assertEquals("0", gold.getString("purchased"));
    }

    @Test
    public void buySendsLoadingThenTheUnpaidOutcome() throws Exception {
        IAP.Buy("unknown", 6);
        List<String> unknown = answers(6, 2);
        assertEquals("Loading", status(unknown.get(0)));
        assertEquals("NotFound", status(unknown.get(1)));

        Host.billing.addProduct("gold", "Gold", "$0.99", 990000, "USD");
        IAP.Buy("gold", 7);
        idle();
        assertEquals("Loading", status(answers(7, 1).get(0)));
        // Play's purchase screen closes without payment.
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", status(answers(7, 2).get(1)));
    }

    @Test
    public void anOwnedPurchaseWhoseSignatureFailsIsNotDelivered() throws Exception {
        // The signature given to this owned purchase does not verify, so the second answer is
        // "Failed" and carries no receipt.
        Host.billing.addPurchase("gem", "token-1", "Zm9yZ2Vk");
        IAP.Buy("gem", 8);
        List<String> answers = answers(8, 2);
        assertEquals("Loading", status(answers.get(0)));
        assertEquals("Failed", status(answers.get(1)));
        assertFalse(answers.get(1).contains("receipt"));
    }

    @Test
    public void consumePurchasedProductsAnswersOnePerPurchase() throws Exception {
        Host.billing.addPurchase("android.test.purchased", "t1", "");
        Host.billing.addPurchase("android.test.canceled", "t2", "");
        IAP.Buy("android.test.item_unavailable", 9); // marks Google's reserved test ids
        // Waits for both answers so Buy has finished before consuming starts.
        answers(9, 2);
        IAP.ConsumePurchasedProducts("android.test.purchased\nandroid.test.canceled\nnone", 10);
        JSONArray results = new JSONArray(answers(10, 1).get(0));
        // Three ids are asked for, but "none" is not owned, so two results come back in the order
        // requested.
        assertEquals(2, results.length());
        assertEquals("android.test.purchased", results.getJSONObject(0).getString("prodId"));
        assertEquals("android.test.canceled", results.getJSONObject(1).getString("prodId"));
        assertEquals("consumed, so reported as Loading by IAP", "Loading", results.getJSONObject(0).getString("status"));
    }

    @Test
    public void verifyReturnsTheServersRefusalOrANetworkError() throws Exception {
        TlsHost.stop();
        IAP.Verify("me.tango.fishepic", "{}", "sig", 11);
        // With the TLS host stopped no server answers, and the answer text holds "Network error.".
        assertTrue(answers(11, 1).get(0).contains("Network error."));

        ReceiptServer.start();
        IAP.Verify("me.tango.fishepic", "{}", "sig", 12);
        JSONObject answer = new JSONObject(answers(12, 1).get(0));
        assertEquals("Done", answer.getString("status"));
        // The running receipt server answers, and its verdict of 0 comes back as statusVerify with
        // status "Done".
        assertEquals(0, answer.getInt("statusVerify"));
    }

    @Test
    public void everyCallIsForbiddenWhenBillingIsOff() throws Exception {
        // Relaunches with binding to the billing action refused, so setup fails; each call then
        // gets a single "Forbidden" answer.
        stopApp();
        shadowOf(activity.getApplication()).declareActionUnbindable(IabHelper.BIND_ACTION);
        startApp();
        assertFalse(IAP.IsEnabled());
        IAP.Buy("gold", 13);
        IAP.ListProducts("gold", 14);
        IAP.ConsumePurchasedProducts("gold", 15);
        for (int func = 13; func <= 15; func++)
            assertEquals("Forbidden", status(answers(func, 1).get(0)));
    }
}
