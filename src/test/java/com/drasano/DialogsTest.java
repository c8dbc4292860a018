/*
 * Drives SWavesHelper's dialogs and store links as a user would. Each call posts its dialog to the
 * main thread, and shown() runs that work and returns the newest AlertDialog. The test then clicks
 * a button and reads the effect from the game log through game(), or from the activity the app
 * started.
 */
package com.drasano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DialogsTest extends AppTestCase {
    AlertDialog shown() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void alertButtonsComeFromTheLabelsAndTheGameGetsTheButton() throws Exception {
        // Labels are split on newlines: the first becomes the negative button, the second the
        // positive, and any further labels are dropped.
        SWavesHelper.Alert("Title", "Message", "No\nYes\nIgnored");
        AlertDialog dialog = shown();
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // -1 is DialogInterface.BUTTON_POSITIVE, so the game receives Android's constant for the
        // clicked button.
        assertTrue(game().contains("SWavesHelper.AlertCallback(-1)"));
    }

    @Test
    public void oneLabelGivesOnlyTheNegativeButton() {
        SWavesHelper.Alert("Title", "Message", "OK");
        AlertDialog dialog = shown();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // With one label the positive button still exists but is hidden.
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void exitConfirmExitsOnlyOnThePositiveButton() throws Exception {
        SWavesHelper.exitConfirm("Quit?", "Quit", "Stay");
        shown().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // game() returns every line logged so far, so the later check can pass only from the
        // second dialog's positive click.
        assertFalse(game().contains("SWavesHelper.exit()"));
        SWavesHelper.exitConfirm("Quit?", "Quit", "Stay");
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(game().contains("SWavesHelper.exit()"));
    }

    @Test
    public void xsellPopUpOpensTheUrlOnOk() {
        SWavesHelper.xsellPopUp("Other game", "Try it", "http://example.org/game", "Go", "Later");
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://example.org/game"), opened.getData());
    }

    @Test
    public void storeOpensWithMarketThenFallsBackToTheWebPage() {
        SWavesHelper.OpenStoreWithPackageName("com.example.other", "google");
        // Robolectric accepts any started activity until checkActivities is turned on, so the
        // market: link is started as it is.
        assertEquals("market://details?id=com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());

        // A device with no store app: only a browser answers.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        SWavesHelper.OpenStoreWithPackageName("com.example.other", "google");
        assertEquals("http://play.google.com/store/apps/details?id=com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
