package com.brirevio.sdk.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.brirevio.sdk.android.RegDataStore.Fields;

import java.net.ProxySelector;

/**
 * @brief      Class for router controller.
 */
class RouterController {
    // Statics
    private static RouterProxySelector proxySelector = null;

    // Protected statics
    protected static boolean disabled = false;
    /**
     * The local router is used until a registration that does not require it supplies remoteHost.
     */
    protected static boolean useLocalRouter = true;
    protected static long remotePort = 0;
    protected static String remoteHost = null;

    // Locals
    private static boolean initRunning = false;
    /**
     * Compared with ConnectivityManager network types.
     */
    private static int networkType = ConnectivityManager.TYPE_MOBILE;

    // Other class types
    protected static BrireVio.OnRouterChange routerChangeListener = null;

    /**
     * @brief Starts a proxy.
     * 
     * @param context Context for computing.
     * @return  True if it succeeds, false if it fails.
     */
    protected synchronized static boolean startProxy(Context context) {
        boolean running = false;

        // When canStart fails, nothing changes and false is returned.
        if (canStart(context)) {
            if (proxySelector == null) {
                proxySelector = new RouterProxySelector();
            }

            try {
                // The watchdog is started before the router address is read. At most one runs at a
                // time; see initRunning.
                startRouterWatchdog(context);
                String host = resolveRouterHost();
                // Can throw IllegalAccessException. It is logged below, and the method then
                // returns false.
                int port = resolveRouterPort();

                Logger.logDebug("LRT: " + host + ":" + port);

                // The selector gets the new address before it is installed as the default.
                proxySelector.setProxy(host, port);
                if (routerChangeListener != null) {
                    routerChangeListener.setupProxy(host, port);
                    Logger.logDebug("LCRT: " + host + ":" + port);
                }

                // The default ProxySelector is installed only after ProxyManager accepts.
                // Otherwise running stays false.
                if (ProxyManager.getInstance().enable(context.getApplicationContext())) {
                    ProxySelector.setDefault(proxySelector);
                    RouterService.sendNotification(context, RouterService.ROUTER_UNPAUSE_COMMAND);
                    if (routerChangeListener != null) {
                        routerChangeListener.enableProxy(true);
                    }
                    synchronized ("PING_REQUEST") {
                        SharedPreferences prefs = context.getSharedPreferences("lf_ping_request", Context.MODE_PRIVATE);
                        // Ping and allowed-host reload run at most once per pingInterval seconds,
                        // or 86400 (24 h) when unset. Example: last_ping 1000 and now 87401 gives
                        // 86401 > 86400, so it runs. A missing key reads as 0, so the first start
                        // pings.
                        long lastCommand = prefs.getLong("last_ping", 0);
                        long now = System.currentTimeMillis() / 1000;

                        // Defaults to 24 hours
                        if ((now - lastCommand) > (SdkState.pingInterval > 0 ? SdkState.pingInterval : 86400L)) {
                            BrireVio.pingServer(context);
                            ProxySession.loadAllowedHosts(context);

                            SharedPreferences.Editor editor = prefs.edit();
                            // Stored in seconds, matching now. commit writes before the lock is
                            // released.
                            editor.putLong("last_ping", now);
                            editor.commit();
                        }
                    }
                    running = true;
                }
            } catch (IllegalAccessException e) {
                Logger.saveCrash(e);
            }
        }

        return running;
    }

    /**
     * @brief Stops a proxy.
     * 
     * @param context Context for computing.
     * @return  Always true.
     */
    protected synchronized static boolean stopProxy(Context context) {
        // Clearing the default selector first makes new connections go direct before the proxy
        // manager is disabled.
        ProxySelector.setDefault(null);
        ProxyManager.getInstance().disable(context.getApplicationContext());
        RouterService.sendNotification(context, RouterService.ROUTER_PAUSE_COMMAND);
        if (routerChangeListener != null) {
            routerChangeListener.enableProxy(false);
        }

        return true;
    }

    /**
     * @brief Shuts down.
     * 
     * @param context Context for computing.
     * @return  Always true.
     */
    protected synchronized static boolean shutdown(Context context) {
        // The proxy is stopped before the service, so nothing keeps routing to a router that is
        // going away.
        stopProxy(context);
        RouterService.stopService(context);

        return true;
    }

    public static int getNetworkType() {
        return networkType;
    }

    /**
     * @brief Query if 'context' is connected.
     * 
     * @param context Context for computing.
     * @return  True if connected, false if not.
     */
    protected static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) {
                return activeNetwork.isConnected();
            }
        }
        return false;
    }

    /**
     * @brief Query if 'context' is network type connected.
     * 
     * @param context Context for computing.
     * @return  True if network type connected, false if not.
     */
    protected static boolean isNetworkTypeConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks the configured network type, not the active network as isConnected does.
        NetworkInfo info = cm.getNetworkInfo(getNetworkType());

        return info != null && info.isConnected();
    }

    /**
     * @brief Query if 'context' is roaming.
     * 
     * @param context Context for computing.
     * @return  True if roaming, false if not.
     */
    protected static boolean isRoaming(Context context) {
        // Returns false for a null context or a network that is neither connected nor connecting.
        boolean roaming = false;

        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            if (info != null) {
                if (info.isConnectedOrConnecting()) {
                    roaming = info.isRoaming();
                }
            }
        }

        return roaming;
    }

    /**
     * @brief Query if this object 'context' can start.
     * 
     * @param context Context for computing.
     * @return  True if it can start, false if not.
     */
    protected static boolean canStart(Context context) {
        // Every condition must hold. For example, UserChoiceListener sets roaming on rejection,
        // which blocks any further start here.
        return !disabled
                && SdkState.registered
                && !SdkState.isSessionExpired()
                && !SdkState.roaming
                && !SdkState.overDataCap
                && SdkState.enabled;
    }

    /**
     * @brief Gets the name of the operator.
     * 
     * @param context Context for computing.
     * @return  The operator name.
     */
    @SuppressLint("DefaultLocale")
    protected static String getOperatorName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName().toLowerCase();
    }

    protected static String resolveRouterHost() {
        // Falls back to the local router whenever remoteHost is null, even if useLocalRouter is
        // false. Host and port use the same test, so they always stay paired.
        return useLocalRouter || remoteHost == null ? RouterService.getRouterAddress() : remoteHost;
    }

    protected static int resolveRouterPort() throws IllegalAccessException {
        return useLocalRouter || remoteHost == null ? RouterService.getRouterPort() : (int) remotePort;
    }

    protected static void applyRegistration(RegistrationCache cache) {
        SdkState.registered = true;
        SdkState.sessionEnd = cache.getLong(Fields.Duration);
        SdkState.maxData = cache.getLong(Fields.MaxData);
        // roaming is set for a rejected offer, and canStart refuses to start while it is true.
        SdkState.roaming = cache.isRejected();
        SdkState.hmac = cache.getString(Fields.Hmac);
        SdkState.pingInterval = cache.getLong(Fields.PingInterval);
        SdkState.hmacId = cache.getLong(Fields.HmacId);
        SdkState.logLevel = cache.getLong(Fields.LogLevel);

        // Default log level when none is given
        if (SdkState.logLevel == 0) {
            SdkState.logLevel = 3L;
        }

        // Use the given remote host unless the local router is required
        if (!cache.isRouterRequired()) {
            useLocalRouter = false;
            remoteHost = cache.getString(Fields.HttpHost);
            remotePort = cache.getLong(Fields.HttpPort);
        } else {
            // With a required router, traffic goes to the local router again and the targets go
            // to ProxySession.
            useLocalRouter = true;
            ProxySession.setTargets(
                    cache.getString(Fields.HttpHost),
                    cache.getLong(Fields.HttpPort),
                    cache.getString(Fields.HttpsHost),
                    cache.getLong(Fields.HttpsPort));
        }
    }

    /**
     * @brief      Starts a router watchdog. This is used to monitor the state of the router
     *             and signal the application in case of fatal errors that disables the SDK
     *             completely.
     * 
     * @param context Context for computing.
     */
    private static void startRouterWatchdog(final Context context) {
        // The check and the set happen under one lock, so only one watchdog thread runs. The
        // thread clears the flag in finally.
        synchronized ("lf_router_check") {
            if (!initRunning) {
                initRunning = true;
            } else {
                return;
            }
        }

        // Bound to the calling thread's Looper, so showFailure's dialog runs there. The caller of
        // startProxy needs a Looper.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            /**
             * @brief Shows the failure.
             */
            private void showFailure() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BrireVio.showAlertDefault(
                                Trans.Strings.STR_SORRY.getStr(),
                                Trans.Strings.STR_TECHNICAL_ISSUE.getStr(),
                                true);
                        if (BrireVio._sdkErrorCallback != null) {
                            BrireVio._sdkErrorCallback.onError();
                        }
                        BrireVio.zUninit();
                    }
                });
            }

            @Override
            public void run() {
                try {
                    // Gives the router service 10 s to be created before checking.
                    Thread.sleep(10000L);

                    // If the service was never created, the local router is initialised again and
                    // the watchdog exits.
                    if (!RouterService._serviceCreated) {
                        Logger.recordEvent(3L, "router", "CU RS 1");
                        BrireVio.initLocalRouter();
                        return;
                    }
                    // Sends an alive check every 10 s while failures are reported. Six or more
                    // failures show the error and uninitialise the SDK. A count of zero ends the
                    // loop.
                    do {
                        RouterService.sendNotification(context, RouterService.ROUTER_ALIVE_COMMAND);
                        Thread.sleep(10000L);
                        if (RouterService._alive_check_failures > 5) {
                            Logger.recordEvent(1L, "fail", "CU ERR 2");
                            showFailure();
                            return;
                        }
                    } while (RouterService._alive_check_failures > 0);
                } catch (Exception e) {
                    // Do nothing
                } finally {
                    // Cleared on every exit, including interrupts, so a later startProxy can start
                    // a new watchdog.
                    initRunning = false;
                }
            }
        });

        thread.start();
    }

    /**
     * @brief Formats a remaining.
     * 
     * @param end End value to use.
     * @return  The remaining time text, or null if less than a minute is left.
     */
    protected static String formatRemaining(long end) {
        String result = null;
        // Both now and end are seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        if (now > end) {
            Logger.recordEvent(2L, "fail",  "CU 1");
            result = Trans.Strings.STR_EXPIRED_TEXT.getStr();
        } else {
            long secsPerMin = 60;
            long secsPerHour = 60 * secsPerMin;
            long secsPerDay = 24 * secsPerHour;
            // Example: 93780 s left gives day 1, shown only as "1 day". 7380 s gives hour 2, shown
            // as "2 hours". 59 s gives null.
            long secs = end - now;

            long day = secs / secsPerDay;
            long hour = (secs % secsPerDay) / secsPerHour;
            long min = (secs % secsPerHour) / secsPerMin;

            if (day >= 1) {
                result = day + " " + (day > 1 ? Trans.Strings.STR_DAYS.getStr() : Trans.Strings.STR_DAY.getStr());
            } else if (hour >= 1) {
                result = hour + " " + (hour > 1 ? Trans.Strings.STR_HOURS.getStr() : Trans.Strings.STR_HOUR.getStr());
            } else if (min >= 1) {
                // Minutes have no singular string, so one minute reads "1" plus STR_MINUTES.
                result = min + " " + Trans.Strings.STR_MINUTES.getStr();
            }
        }

        return result;
    }
}
