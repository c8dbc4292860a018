/*
 * Each test runs with the session that SdkTestCase registers, plus a local HttpServer serving a
 * 100,000-byte body at /media. The tests check the local router: relaying a proxied GET byte for
 * byte and counting its bytes, and listening only on loopback. They also cover answering and
 * tunnelling CONNECT, streaming a media URL rewritten by zMediaPath, and dropping or restoring the
 * proxy on pause, unpause, the exit notice and network loss. The server is created before each
 * test and stopped after it.
 */
package com.brirevio.sdk.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class RouterTest extends SdkTestCase {
    HttpServer server;
    final byte[] body = new byte[100_000];

    @Before
    public void startServer() throws Exception {
        // A repeating a-to-z pattern makes a truncated, shifted or reordered relay fail
        // assertArrayEquals.
        for (int i = 0; i < body.length; i++) body[i] = (byte) ('a' + i % 26);
        // Port 0 picks a free port, and the response declares the body's full length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String mediaUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/media";
    }

    static byte[] read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void httpGetThroughTheRouterComesBackWholeAndItsBytesAreCounted() throws Exception {
        assertTrue(ProxySelector.getDefault() instanceof RouterProxySelector);
        // The router is used as an explicit HTTP proxy, so it receives the absolute URL and
        // fetches it from the origin.
        Proxy router = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", routerPort()));
        HttpURLConnection connection = (HttpURLConnection) new URL(mediaUrl()).openConnection(router);
        assertEquals(200, connection.getResponseCode());
        assertArrayEquals(body, read(connection));

        // Counting runs after the transfer, so the test waits for the total to catch up.
        await(() -> BrireVio.zGetUsage().getTotalUsage() > body.length);
        TrafficStatistic usage = BrireVio.zGetUsage();
        // The total is the recorded sent and received bytes plus SessionTracker's pending counts
        // that are not yet folded in. The received side exceeds the body because header bytes
        // count too.
        assertEquals(usage.getBytesSent() + usage.getBytesReceived()
                + SessionTracker.pendingBytesSent + SessionTracker.pendingBytesReceived, usage.getTotalUsage());
        assertTrue(usage.getBytesReceived() + SessionTracker.pendingBytesReceived > body.length);
        assertEquals(BrireVio.SPONSOR_ACTIVE, BrireVio.zGetSponsoredStatus().get(BrireVio.SPONSOR_STATUS));
        // The status map reports the session as active and gives the used bytes as the total in
        // decimal text.
        assertEquals(String.valueOf(BrireVio.zGetUsage().getTotalUsage()), BrireVio.zGetSponsoredStatus().get(BrireVio.SPONSOR_USED));
    }

    @Test
    public void theRouterListensOnLoopbackAndServesAgainOnceARegistrationRequiresIt() throws Exception {
        // routerSocket is private and static, so it is read by reflection.
        ServerSocket socket = ReflectionHelpers.getStaticField(RouterService.class, "routerSocket");
        assertTrue(socket.getInetAddress().isLoopbackAddress());

        // A registration with ignore_local 1 and an http host makes resolveRouterHost give that
        // host. Applying the test's own registration again restores the router's address and port.
        RouterController.applyRegistration(new RegistrationCache(activity, new JSONObject()
                .put("ignore_local", 1).put("http_host", "proxy.sdk.example").put("http_port", 3128)));
        assertEquals("proxy.sdk.example", RouterController.resolveRouterHost());
        RouterController.applyRegistration(new RegistrationCache(activity, registration()));
        assertEquals(RouterService.getRouterAddress(), RouterController.resolveRouterHost());
        assertEquals(routerPort(), RouterController.resolveRouterPort());
    }

    @Test
    public void connectIsAnsweredAndRelayed() throws Exception {
        try (ServerSocket echo = new ServerSocket(0)) {
            // The echo thread accepts one connection, reads one line and answers "echo:" followed
            // by that line.
            Thread t = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write(("echo:" + line + "\n").getBytes());
                } catch (Exception ignored) { }
            });
            t.start();
            try (Socket client = new Socket("127.0.0.1", routerPort())) {
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                out.print("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n");
                out.flush();
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // The router's own reply line is "HTTP/1.1 200 connected". The loop skips any
                // further head lines up to the blank one, after which bytes pass through the
                // tunnel.
                assertEquals("HTTP/1.1 200 connected", in.readLine());
                while (!in.readLine().isEmpty()) { }
                out.print("hello\n");
                out.flush();
                assertEquals("echo:hello", in.readLine());
            }
        }
    }

    @Test
    public void mediaAddressesAreRewrittenToTheRouterWhichStreamsThem() throws Exception {
        String local = BrireVio.zMediaPath(mediaUrl());
        // The rewrite keeps the router's loopback address and port and carries the whole original
        // URL, percent-encoded, as the path. rtsp and content addresses come back unchanged.
        assertEquals("http://127.0.0.1:" + routerPort() + "/" + URLEncoder.encode(mediaUrl(), "UTF-8"), local);
        assertEquals(Uri.parse(local), BrireVio.zMediaUri(Uri.parse(mediaUrl())));
        assertEquals("rtsp://example.org/live", BrireVio.zMediaPath("rtsp://example.org/live"));
        assertEquals(Uri.parse("content://media/1"), BrireVio.zMediaUri(Uri.parse("content://media/1")));

        // NO_PROXY fetches the rewritten URL straight from the router, which must decode it and
        // stream the origin's body unchanged.
        HttpURLConnection connection = (HttpURLConnection) new URL(local).openConnection(Proxy.NO_PROXY);
        assertArrayEquals(body, read(connection));
    }

    @Test
    public void pauseStopsTheProxyAndUnpauseStartsIt() throws Exception {
        // Pausing removes the selector and the session, and with no session zPostWebViewInit
        // leaves http.proxyHost unset. After unpause it is set to 127.0.0.1.
        BrireVio.zPause();
        assertNull(ProxySelector.getDefault());
        assertFalse(BrireVio.zActiveSession());
        BrireVio.zPostWebViewInit();
        assertNull("no session, so WebView keeps no proxy", System.getProperty("http.proxyHost"));
        BrireVio.zUnpause(activity);
        assertTrue(ProxySelector.getDefault() instanceof RouterProxySelector);
        assertTrue(BrireVio.zActiveSession());
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        // Even after ProxyManager disables, zPostWebViewInit still sets https.proxyPort to the
        // router's port, as the assertion requires.
        ProxyManager.getInstance().disable(activity);
        BrireVio.zPostWebViewInit();
        assertEquals(String.valueOf(routerPort()), System.getProperty("https.proxyPort"));
    }

    @Test
    public void exitNoticeHonoursDoNotShowAgain() {
        // The first call builds a notice. Once its checkbox is ticked, the next call gives null,
        // and the session is left paused.
        AlertDialog notice = BrireVio.zExitNotice(activity, 12, true, null);
        assertNotNull(notice);
        notice.show();
        ((CheckBox) notice.findViewById(OptionAlertDialog.checkboxId)).setChecked(true);
        assertNull(BrireVio.zExitNotice(activity, 12, true, null));
        assertFalse("paused on exit", BrireVio.zActiveSession());
    }

    @Test
    public void networkLossStopsTheProxy() {
        // A connectivity broadcast with a disconnected mobile network clears SdkState.enabled, the
        // selector and the session once queued work has run.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
        idle();
        assertFalse(SdkState.enabled);
        assertNull(ProxySelector.getDefault());
        assertFalse(BrireVio.zActiveSession());
    }
}
