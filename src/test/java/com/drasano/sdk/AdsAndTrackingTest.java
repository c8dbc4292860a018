/*
 * Exercises the SDK bridge's ad and tracking calls against SDK classes whose static fields record
 * what they were given, and reads what reached the game through game(). Aarki, AppsFlyer, Adjust,
 * Chartboost and Fyber are covered. beforeLaunch resets the statics that SDK.ChartboostImpl and
 * these recorders keep, so each test starts from uninitialised Chartboost and empty records.
 */
package com.drasano.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.aarki.Aarki;
import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.drasano.ActivityEventDispatcher.EventType;
import com.drasano.AppTestCase;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;

import java.util.List;

import org.junit.Test;

public class AdsAndTrackingTest extends AppTestCase {
    @Override
    protected void beforeLaunch() {
        // a new process: Chartboost not initialised, no Fyber delegate
        SDK.ChartboostImpl.status = SDK.ChartboostImpl.Status.NotInitialize;
        Chartboost.lastRequested = null;
        Adjust.events.clear();
        AppsFlyerLib.tracked.clear();
    }

    @Test
    public void aarkiRegistersAndItsRewardReachesTheGame() throws Exception {
        SDK.AarkiInit("key-1", "user-1");
        assertEquals("key-1", Aarki.clientSecurityKey);
        assertEquals("user-1", Aarki.userId);
        // Fires Aarki's reward callback directly; the placement and amount are expected to reach
        // the game as SDK.AarkiOnReward(placement-1, 25).
        Aarki.rewardListener.onFinished("placement-1", 25);
        assertTrue(game().contains("SDK.AarkiOnReward(placement-1, 25)"));

        // The second argument picks the show mode: "interstitial" is recorded with the prefix
        // "interstitial:" and "offerwall" with "offers:".
        SDK.AarkiShowAds("ad-1", "interstitial");
        assertEquals("interstitial:ad-1", Aarki.lastShown);
        SDK.AarkiShowAds("ad-2", "offerwall");
        assertEquals("offers:ad-2", Aarki.lastShown);
    }

    @Test
    public void trackingAndAdjustEventsWithTheirParameters() {
        SDK.sendTracking();
        SDK.sendTrackingWithEvent("level", "3");
        // sendTracking records "launch", and an event with a value is recorded as "name=value",
        // here "level=3".
        assertEquals(List.of("launch", "level=3"), AppsFlyerLib.tracked);

        // true selects the sandbox environment and false selects production, as the two calls
        // show.
        SDK.AdjustInit("token-1", true);
        assertEquals("sandbox", Adjust.environment);
        SDK.AdjustInit("token-1", false);
        assertEquals("production", Adjust.environment);
        SDK.AdjustTrackEvent("ev1", "{'a':1}");
        SDK.AdjustTrackPurchase(1.5, "order-1", "ev2", "");
        // The single-quoted parameter text "{'a':1}" is parsed into a map, which prints as {a=1}.
        assertEquals(List.of("ev1 {a=1}", "ev2 1.5 null"), Adjust.events);

        // Pausing and resuming the activity is expected to pause and resume Adjust as well.
        controller.pause();
        assertTrue(Adjust.paused);
        controller.resume();
        assertFalse(Adjust.paused);
    }

    @Test
    public void chartboostFollowsTheLifeCycleOnlyBetweenInitAndDestroy() {
        // status was set to NotInitialize in beforeLaunch, so this call must leave lastRequested
        // null.
        SDK.ChartboostImpl.ShowAds("home", "interstitial");
        assertNull("ignored before Init", Chartboost.lastRequested);
        SDK.ChartboostImpl.Init("cb-app", "sig");
        assertEquals("cb-app", Chartboost.appId);
        assertEquals("start", Chartboost.lifeCycle);
        controller.pause();
        assertEquals("pause", Chartboost.lifeCycle);
        controller.resume();
        SDK.ChartboostImpl.ShowAds("home", "interstitial");
        assertEquals("home", Chartboost.lastRequested);
        // OnEvent takes the EventType ordinal as a plain int.
        SDK.ChartboostImpl.OnEvent(EventType.Stop.ordinal());
        assertEquals("stop", Chartboost.lifeCycle);
        // Chartboost does not consume the back key here, so the activity finishes.
        activity.onBackPressed();
        assertTrue("Chartboost did not consume the back key", activity.isFinishing());
        SDK.ChartboostImpl.OnEvent(EventType.Destroy.ordinal());
        assertEquals("destroy", Chartboost.lifeCycle);
        // After Destroy, further events are ignored and lifeCycle stays "destroy".
        SDK.ChartboostImpl.OnEvent(EventType.Stop.ordinal());
        assertEquals("ignored after Destroy", "destroy", Chartboost.lifeCycle);
        // An ordinal that matches no EventType must return without throwing; nothing else is
        // checked.
        SDK.ChartboostImpl.OnEvent(99);
    }

    @Test
    public void fyberOffersEngagementAndRewardReachTheGame() throws Exception {
        Fyber.Init("fy-app", "user-1", "secret");
        assertEquals("fy-app", SponsorPay.appId);
        // Showing an ad before any offer is available reports state 6 to the game.
        Fyber.ShowAd("video", "rewarded");
        assertTrue(game().contains("Fyber.OnChangeState(6)"));

        Intent offer = new Intent("com.example.OFFER");
        // Offers becoming available report state 1 and start the offer intent for a result.
        Fyber.getInstance().onSPBrandEngageOffersAvailable(offer);
        assertTrue(game().contains("Fyber.OnChangeState(1)"));
        assertSame(offer, shadowOf(activity).getNextStartedActivityForResult().intent);

        // With request code 1234, CLOSE_ABORTED maps to state 2, ERROR to 7 and CLOSE_FINISHED to
        // 5, while OTHER reports nothing. The request code 1 result below is ignored.
        for (String status : new String[] {"CLOSE_ABORTED", "ERROR", "CLOSE_FINISHED", "OTHER"})
            shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", status));
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", "ERROR"));
        // A delta of 2.9 "coins" is expected to reach the game as OnReward(2, Coins): the amount
        // is cut to an integer and the currency's display name is sent.
        Fyber.getInstance().onSPCurrencyDeltaReceived(new SPCurrencyServerSuccessfulResponse(2.9, "coins", "Coins"));
        List<String> game = game();
        // Only replies after the first state 1 are compared, so the earlier state 6 stays out of
        // the list.
        List<String> states = game.subList(game.indexOf("Fyber.OnChangeState(1)") + 1, game.size());
        assertEquals(List.of("Fyber.OnChangeState(2)", "Fyber.OnChangeState(7)", "Fyber.OnChangeState(5)", "Fyber.OnReward(2, Coins)"), states);
    }
}
