/*
 * Checks what SWavesHelper reports about the device and package, and the device actions it
 * performs: exiting, vibrating and keeping the screen on. Further tests cover how the UUID depends
 * on the device ID, which storage path is chosen, reading manifest meta-data, and lookup of system
 * properties by key. Every test runs against the HelloCpp launched by AppTestCase and the Android
 * ID that Host set.
 */
package com.drasano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class DeviceFactsTest extends AppTestCase {
    @Test
    public void deviceAndPackageFacts() {
        assertEquals(Host.ANDROID_ID, SWavesHelper.getAndroidID());
        UUID uuid = UUID.fromString(SWavesHelper.getUUID());
        // The int hash is widened with its sign to match a long, so the UUID's upper 64 bits equal
        // the Android ID's hashCode exactly.
        assertEquals(Host.ANDROID_ID.hashCode(), uuid.getMostSignificantBits());
        // Two calls agree, so the UUID is derived from device facts rather than made fresh on each
        // call.
        assertEquals(SWavesHelper.getUUID(), SWavesHelper.getUUID());
        assertNotNull(SWavesHelper.getMACAddress());
        assertEquals(1, SWavesHelper.getPackageVersionCode());
        assertEquals("me.tango.fishepic", SWavesHelper.getPackageValue("id"));
        assertEquals("1.0", SWavesHelper.getPackageValue("version"));
        assertEquals("FishEpic", SWavesHelper.getPackageValue("name"));
        // External storage is not mounted here, so the path is the app's internal files directory;
        // compare the mounted case below.
        assertEquals(activity.getFilesDir().getAbsolutePath(), SWavesHelper.getStoragePath());

        SWavesHelper.Exit();
        assertTrue("the game in the foreground closes", activity.isFinishing());
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow records the package handed to killBackgroundProcesses, so Exit also asked the
        // system to kill the app's own package.
        assertEquals("me.tango.fishepic", shadowOf(am).getBackgroundPackage());

        SWavesHelper.vibrate(250);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
        assertTrue(shadowOf(vibrator).isVibrating());

        SWavesHelper.setKeepScreenWake(true);
        // The window flag is set by work posted to the main thread, so idle() must run before the
        // flag is read.
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        SWavesHelper.setKeepScreenWake(false);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void uuidKeepsTheDeviceIdWhenTheSimHashIsNegative() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM serial stays fixed and only the device ID changes; a different UUID shows the
        // device ID still feeds it with this serial.
        shadowOf(telephony).setSimSerialNumber("polygenelubricants");
        shadowOf(telephony).setDeviceId("356938035643809");
        String first = SWavesHelper.getUUID();
        shadowOf(telephony).setDeviceId("356938035643817");
        assertNotEquals(first, SWavesHelper.getUUID());
    }

    @Test
    public void storagePathIsTheAppsFolderOnMountedExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String path = SWavesHelper.getStoragePath();
        // Once storage is mounted, the path is Android/data/<package>/files under the external
        // directory, and the helper creates that folder.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/me.tango.fishepic/files", path);
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void packageValueReadsMetaDataAndGivesEmptyForMissingValues() {
        // Changing the package manager's own ApplicationInfo changes the meta-data the app reads.
        // A missing key, or no meta-data at all, gives "" rather than null.
        ApplicationInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("me.tango.fishepic").applicationInfo;
        assertEquals("", SWavesHelper.getPackageValue("channel"));
        info.metaData = new Bundle();
        info.metaData.putString("channel", "store");
        assertEquals("store", SWavesHelper.getPackageValue("channel"));
        assertEquals("", SWavesHelper.getPackageValue("absent"));
    }

    @Test
    public void systemPropertiesByKey() {
        // Language and country come from the default Locale, so France gives "fr" and "FR".
        Locale.setDefault(Locale.FRANCE);
        assertEquals(android.os.Build.VERSION.RELEASE, SWavesHelper.getSystemProperty("version"));
        assertEquals(android.os.Build.MODEL, SWavesHelper.getSystemProperty("model"));
        assertEquals("fr", SWavesHelper.getSystemProperty("language"));
        assertEquals("FR", SWavesHelper.getSystemProperty("country"));
        assertEquals(Host.ANDROID_ID, SWavesHelper.getSystemProperty("androidID"));
        assertEquals(SWavesHelper.getUUID(), SWavesHelper.getSystemProperty("uuid"));
        assertEquals(SWavesHelper.getMACAddress(), SWavesHelper.getSystemProperty("mac_address"));
        // "mix" is a query-string of device facts that begins with brand= and then manufacturer=.
        assertTrue(SWavesHelper.getSystemProperty("mix").startsWith("brand=" + android.os.Build.BRAND + "&manufacturer="));
        assertEquals("", SWavesHelper.getSystemProperty("unknown"));
    }
}
