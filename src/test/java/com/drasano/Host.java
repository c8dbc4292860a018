/*
 * Gives each test the device side of Android. It sets the Android ID in both settings tables and a
 * signature on the app's package. It binds a fresh billing stub to the in-app-billing intent and
 * sends a sticky connectivity broadcast. runStartedServices plays the system's part in the service
 * lifecycle, since Robolectric only records startService and stopService. Its static map keeps
 * each service's controller, so a later start reaches the same instance until that service is
 * stopped.
 */
package com.drasano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.drasano.iabutil.IabHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import stubs.host.PlayBilling;

/**
 * What Android and the device give the app, and nothing of the app's own: an Android ID, the
 * app's signing certificate, a mobile network that the system has announced, Play's billing
 * service, and the services the app asks the system for.
 */
public final class Host {
    public static final String ANDROID_ID = "5f2c8a91d03e7b46";
    /** Play's billing service, bound as the device binds it. */
    public static PlayBilling billing;

    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Android answers Settings.System's android_id from Settings.Secure; Robolectric keeps them apart.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        PackageManager pm = app.getPackageManager();
        // Gives the package a signing certificate for code that reads the app's signatures.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820122300d06092a864886f70d01010105000382010f00")};
        // Made anew on each prepare, so products and purchases added by one test are not seen by
        // the next.
        billing = new PlayBilling(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.VENDING_PACKAGE),
                new ComponentName(IabHelper.VENDING_PACKAGE, "com.android.vending.billing.InAppBillingService"), billing);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // Sticky, so a receiver registered later at launch still gets the current active network
        // on registering.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
        return app;
    }

    private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

    /** Creates and starts the services the app asked for, after destroying those it stopped, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Stops are handled first, so a service both stopped and started since the last call is
        // destroyed and then created anew.
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent());
            if (service != null) service.destroy();
        }
        while ((intent = app.getNextStartedService()) != null) {
            // An intent with no component cannot be mapped to a class and is passed over.
            if (intent.getComponent() == null) continue;
            ServiceController<? extends Service> service = services.get(intent.getComponent());
            if (service == null) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service = Robolectric.buildService(cls, intent).create();
                services.put(intent.getComponent(), service);
            }
            // Every start uses flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
    }
}
