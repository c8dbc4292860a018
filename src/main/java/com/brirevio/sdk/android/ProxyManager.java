/*
 * A process-wide singleton that points the JVM's http and https proxy properties at the router's
 * host and port, or clears them. enable asks RouterController for both values before writing
 * anything, so a failed lookup leaves the earlier settings as they were. disable removes both
 * property pairs for both schemes.
 */
package com.brirevio.sdk.android;

import android.content.Context;

/**
 * Points the app's HTTP stack at the router that RouterController resolves, through the proxy
 * properties that the platform's HTTP clients and WebView read, and takes it off again.
 */
class ProxyManager {
    private static ProxyManager instance = null;

    private static final String[] SCHEMES = {"http", "https"};

    private ProxyManager() {
    }

    protected static synchronized ProxyManager getInstance() {
        if (instance == null) {
            instance = new ProxyManager();
        }
        return instance;
    }

    /**
     * @return True if the router's address was resolved and applied.
     */
    protected boolean enable(Context context) {
        // A failed port lookup, or a null host or a port of 0 or below, returns false before any
        // property is set.
        String host = RouterController.resolveRouterHost();
        int port;
        try {
            port = RouterController.resolveRouterPort();
        } catch (Exception e) {
            Logger.saveCrash(e);
            return false;
        }
        if (host == null || port <= 0) {
            return false;
        }
        for (String scheme : SCHEMES) {
            // These are the standard Java networking properties; they are process-wide and apply
            // to connections opened after they are set.
            System.setProperty(scheme + ".proxyHost", host);
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        return true;
    }

    protected void disable(Context context) {
        for (String scheme : SCHEMES) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }

    /**
     * WebView takes its proxy from the same properties, so the current router is applied to it.
     *
     * @return True if the router was applied.
     */
    protected boolean configureWebView(Context context) {
        return enable(context);
    }
}
