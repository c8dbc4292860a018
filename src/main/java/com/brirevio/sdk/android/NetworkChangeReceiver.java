/*
 * Reacts to connectivity broadcasts for the network type that RouterController reports. When that
 * network is connecting or connected, it sets SdkState.enabled and then takes one of two paths. If
 * a one-shot RegistrationTask is pending, it runs it and applies the result, which may start the
 * proxy and show a dialog. Otherwise it restarts the proxy for a live session. Any other state
 * clears enabled and stops the proxy. The callback and the flag change under one interned string
 * lock, and waiters on the last constructed receiver are woken once each event is handled.
 */
package com.brirevio.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

/**
 * @brief      Class for network change receiver.
 */
class NetworkChangeReceiver extends BroadcastReceiver {
    // Statics
    private static NetworkChangeReceiver instance = null;

    // Locals
    private RegistrationTask callback = null;

    /**
     * @brief Constructor.
     */
    protected NetworkChangeReceiver() {
        // Each construction replaces the static instance, and onReceive notifies only the most
        // recently constructed receiver.
        instance = this;
    }

    /**
     * @brief Sets a callback.
     * 
     * @param cb Callback to use.
     */
    protected void setCallback(RegistrationTask cb) {
        // String literals are interned, so this block and the blocks in onReceive lock the same
        // object, and the next connect event sees the callback set here.
        synchronized ("CoreNetworkReceiver.locker") {
            callback = cb;
        }
    }

    /**
     * @brief Executes the receive action.
     * 
     * @param context  Context for computing.
     * @param intent   Intent to use.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Broadcasts without network info are ignored and wake no waiters.
            NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            if (ni != null) {
                if (ni.getType() == RouterController.getNetworkType()) {
                    // CONNECTING counts as up, so the proxy can start before the link is fully
                    // connected.
                    if (ni.getState() == State.CONNECTING || ni.getState() == State.CONNECTED) {
                        Logger.logDebug("NC");
                        synchronized ("CoreNetworkReceiver.locker") {
                            // enabled is set first because RouterController.canStart requires it;
                            // without it, the startProxy calls below would return false.
                            SdkState.enabled = true;
                            if (callback != null) {
                                // The pending task runs once: it is cleared right after execute,
                                // so later connect events take the restart branch instead.
                                callback.execute(new Enums.OnRegistration() {
                                    /**
                                     * @brief Handles the registration result.
                                     * 
                                     * @param cached   The registration data, or null if it failed.
                                     * @param showInfo True to show dialogs to the user.
                                     */
                                    @Override
                                    public void onDone(RegistrationCache cached, boolean showInfo) {
                                        Logger.recordEvent(3L, "reg", "CNR 1");
                                        if (cached != null) {
                                            // The registration is applied even when it is not ok
                                            // or has expired, so SdkState holds the latest answer;
                                            // only an ok, unexpired one starts the proxy.
                                            RouterController.applyRegistration(cached);
                                            if (cached.isOk() && !cached.isExpired()) {
                                                Logger.recordEvent(3L, "reg", "CNR 2");
                                                // A failed start is followed by stopProxy, which
                                                // clears the default ProxySelector, disables
                                                // ProxyManager and pauses the router, so no half-set
                                                // proxy remains.
                                                if (!RouterController.startProxy(context)) {
                                                    Logger.recordEvent(3L, "reg", "CNR 3");
                                                    RouterController.stopProxy(context);
                                                }

                                                Logger.recordEvent(3L, "reg", "CNR 4");
                                                // The positive button of UserChoiceListener stores
                                                // acceptance; any other button marks the offer
                                                // rejected and uninitialises the SDK.
                                                if (showInfo) {
                                                    BrireVio.showAlertOption(
                                                            Trans.Strings.STR_FREE_DATA_TITLE.getStr(),
                                                            BrireVio.getNoticeMessage(),
                                                            Trans.Strings.STR_FREE_DATA_ACCEPT.getStr(),
                                                            Trans.Strings.STR_FREE_DATA_CANCEL.getStr(),
                                                            new UserChoiceListener(BrireVio.getContext()));
                                                }
                                            } else {
                                                Logger.recordEvent(3L, "reg", "CNR 5");
                                            }
                                        } else {
                                            Logger.recordEvent(3L, "reg", "CNR 6");
                                            if (showInfo) {
                                                BrireVio.showAlertDefault(
                                                        Trans.Strings.STR_SORRY.getStr(),
                                                        Trans.Strings.STR_UNQUALIFIED.getStr(),
                                                        false);
                                            }
                                        }

                                        // Wake up threads waiting for the network change to be handled
                                        synchronized (instance) {
                                            // Waiters are woken from onDone, after the
                                            // registration result is handled, not when execute
                                            // returns.
                                            instance.notifyAll();
                                        }
                                    }
                                });
                                callback = null;
                            } else {
                                // If the SDK is registered and its session is live, the proxy is
                                // started again; an expired session is only logged.
                                if (SdkState.registered) {
                                    if (SdkState.isSessionExpired()) {
                                        Logger.recordEvent(3L, "reg", "CNR 7");
                                    } else {
                                        RouterController.startProxy(context);
                                    }
                                }
                                synchronized (instance) {
                                    instance.notifyAll();
                                }
                            }
                        }

                        Logger.recordEvent(3L, "net", "CNR 8");
                    } else {
                        // Any other state, such as DISCONNECTED, disables the SDK; stopProxy then
                        // runs outside the string lock, under RouterController's class lock.
                        Logger.logDebug("NDC");
                        synchronized ("CoreNetworkReceiver.locker") {
                            SdkState.enabled = false;
                        }
                        RouterController.stopProxy(context);
                        synchronized (instance) {
                            instance.notifyAll();
                        }
                    }
                } else {
                    // Events for other network types change nothing but still wake waiters.
                    synchronized (instance) {
                        instance.notifyAll();
                    }
                }
            }
        }
    }
}
