/*
 * Each test starts the app through SdkTestCase with an SdkServer and a SponsorProxy running on
 * this machine, then waits for registration and the first ping. The tests then check what the SDK
 * does: installing the router's proxy selector, refusing hosts, relaying through the proxy with
 * the session's hmac, and reacting to roaming, an expired cache, a 410 ping and a lost network.
 * They also check offline logging, crash reporting, usage reports and warnings. stopApp keeps the
 * device's files and preferences, so a test can change state between starts, and the saved field
 * lets it preload a registration.
 */
package com.brirevio.sdk.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.host.SdkServer;
import stubs.host.SponsorProxy;

/** The SDK at the app's start, talking to its servers' replacement. */
public class RegistrationTest extends SdkTestCase {
    /**
     * Names of files in the app's files directory that hold the registration and the log; tests
     * check for these files directly.
     */
    static final String REGISTRATION_FILE = "6298a908-d43e-4758-af36-20ddcdbc915a";
    static final String LOG_FILE = "f888a908-d43e-8574-af36-20ddcdbyy65b";
    static final int MB = 1048576;
    SdkServer server;
    SponsorProxy proxy;
    /**
     * Stays null unless a test sets it before a later start, and is returned by registration() for
     * the base class's launch.
     */
    JSONObject saved = null;

    @Override
    protected JSONObject registration() {
        return saved;
    }

    @Override
    protected void beforeLaunch() {
        try {
            server = SdkServer.start();
            proxy = SponsorProxy.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        super.beforeLaunch();
    }

    /** The first start: registration, then the ping that follows it, both applied. */
    @Override
    public void startApp() throws Exception {
        // The reset runs before launch so the registration and ping awaited below belong to this
        // start.
        SdkServer.start().reset();
        super.startApp();
        // A session alone is not enough: the wait lasts until a ping has been recorded and
        // SdkState.hmacId equals it, which shows the ping's answer was applied.
        await(() -> BrireVio.zActiveSession() && server.lastPing != 0 && SdkState.hmacId == server.lastPing);
    }

    /** The next start finds the device as the test leaves it. */
    void restart(boolean expectSession) throws Exception {
        // Files and preferences survive the stop, so the next start finds the cached registration
        // and logs as the test left them.
        stopApp();
        super.startApp();
        // With expectSession false, the method returns right after the start so the caller can
        // assert that no session came up.
        if (expectSession) await(BrireVio::zActiveSession);
    }

    /**
     * Collects the text of every TextView under view, depth first, so a dialog's message and
     * buttons can be searched together.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /**
     * Counts the shown dialogs that contain text. Tests assert the count is 1 to prove a warning
     * appeared once and was not repeated.
     */
    int shown(String text) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (texts(dialog.getWindow().getDecorView()).contains(text)) count++;
        return count;
    }

    Context app() {
        return activity.getApplicationContext();
    }

    void alarm() {
        // Fires the SDK's periodic alarm handler through the local broadcast, then runs queued
        // work so its effects can be asserted at once.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.brirevio.sdk.android.LF_ALARM"));
        idle();
    }

    @Test
    public void firstRegistrationStartsTheRouterAndARejectedOfferIsRemembered() throws Exception {
        // By now startApp has applied registration and the ping, so the cache is ok, the server
        // has one session end and the router's selector is installed.
        RegistrationCache cached = RegistrationTask.loadCached(app());
        assertTrue(cached.isOk());
        assertEquals(1, server.sessionEnds.size());
        assertTrue(ProxySelector.getDefault() instanceof RouterProxySelector);

        assertTrue(BrireVio.zShowWelcomeMessage(activity, null));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(texts(offer.getWindow().getDecorView()).contains(Trans.Strings.STR_FREE_DATA_TITLE.getStr()));
        ((android.app.AlertDialog) offer).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(BrireVio.zActiveSession());
        assertEquals(2, RegistrationTask.loadCached(app()).getLong(RegDataStore.Fields.Accepted));

        // The refusal is remembered across a restart: no session is opened and no proxy selector
        // is set.
        restart(false);
        assertFalse(BrireVio.zActiveSession());
        assertNull(ProxySelector.getDefault());
    }

    String throughRouter(String host) throws Exception {
        // Sends a bare absolute-URL GET to the router and returns only the first line of its
        // answer.
        try (java.net.Socket client = new java.net.Socket("127.0.0.1", RouterService.getRouterPort())) {
            client.getOutputStream().write(("GET http://" + host + "/ HTTP/1.1\r\n\r\n").getBytes());
            return new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream())).readLine();
        }
    }

    @Test
    public void hostsOutsideTheLoadedAllowedListAreRefused() throws Exception {
        await(() -> throughRouter("127.0.0.1:9").contains("Host isn't allowed"));
        assertTrue(throughRouter("127.0.0.1:9").startsWith("HTTP/1.1 500"));
        // media.example is on the list, so whatever the answer is, it is not the refusal.
        assertFalse("a host of the list passes the check", throughRouter("media.example:9").contains("Host isn't allowed"));
    }

    /** A web server on this machine, reached by a name of the allowed list. */
    static HttpServer origin() throws Exception {
        // Port 0 picks a free port, and /media answers with exactly the 9 bytes "sponsored" and
        // that Content-Length.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/media", exchange -> {
            exchange.sendResponseHeaders(200, 9);
            try (OutputStream out = exchange.getResponseBody()) { out.write("sponsored".getBytes()); }
        });
        origin.start();
        return origin;
    }

    /** Sends request on the connection and gives the answer's status line and body. */
    static String ask(Socket client, BufferedReader in, String request) throws Exception {
        client.getOutputStream().write(request.getBytes());
        String status = in.readLine();
        // The answer's headers are read up to the blank line. The 15 is the length of
        // "Content-Length:", whose value is matched in any case.
        int length = 0;
        for (String header = in.readLine(); !header.isEmpty(); header = in.readLine())
            if (header.regionMatches(true, 0, "Content-Length:", 0, 15)) length = Integer.parseInt(header.substring(15).trim());
        char[] body = new char[length];
        // A read may return fewer chars than asked, so the loop runs until exactly length chars
        // are in. This leaves the connection positioned at the next answer.
        for (int read = 0; read < length; ) read += in.read(body, read, length - read);
        return status + "\n" + new String(body);
    }

    @Test
    public void theRegisteredProxyRelaysEachRequestOfAConnectionWithTheSessionsHmac() throws Exception {
        HttpServer origin = origin();
        try (Socket client = new Socket("127.0.0.1", RouterService.getRouterPort())) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String get = "GET http://media.example:" + origin.getAddress().getPort() + "/media HTTP/1.1";
            // Both requests go over one connection, so the router must keep it open between them.
            assertEquals("HTTP/1.1 200 OK\nsponsored", ask(client, in, get + "\r\n\r\n"));
            assertEquals("HTTP/1.1 200 OK\nsponsored", ask(client, in, get + "\r\n\r\n"));
            // The proxy records each request line with the session's hmac and the last ping value.
            // A second entry with null in that slot shows that the later request on the connection
            // goes without the ping value.
            assertTrue(proxy.relayed.contains(get + " " + SdkState.hmac + " " + server.lastPing));
            assertTrue("the next request on the connection", proxy.relayed.contains(get + " " + SdkState.hmac + " null"));
        } finally {
            origin.stop(0);
        }
    }

    @Test
    public void connectIsTunnelledByTheRegisteredProxy() throws Exception {
        HttpServer origin = origin();
        try (Socket client = new Socket("127.0.0.1", RouterService.getRouterPort())) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String connect = "CONNECT media.example:" + origin.getAddress().getPort() + " HTTP/1.1";
            // The router's "established" answer carries no Content-Length, so the body reads
            // empty. The GET that follows travels inside the tunnel to the origin.
            assertEquals("HTTP/1.1 200 Connection established\n", ask(client, in, connect + "\r\n\r\n"));
            assertEquals("HTTP/1.1 200 OK\nsponsored", ask(client, in, "GET /media HTTP/1.1\r\nHost: media.example\r\n\r\n"));
            assertTrue(proxy.relayed.contains(connect + " " + SdkState.hmac + " " + server.lastPing));
        } finally {
            origin.stop(0);
        }
    }

    @Test
    public void theProxyRefusesAnHmacTheServerNeverIssued() throws Exception {
        stopApp();
        long now = System.currentTimeMillis() / 1000;
        // A registration that is valid locally (started a minute ago, ending in an hour) but uses
        // an hmac the server never issued. The session starts, yet the proxy answers 407.
        saved = new JSONObject().put("response", 200).put("start_time", now - 60).put("duration", now + 3600)
                .put("hmac", "never-issued").put("log", 3).put("http_host", "proxy.sdk.example").put("http_port", 3128)
                .put("https_host", "proxy.sdk.example").put("https_port", 3128);
        super.startApp();
        await(BrireVio::zActiveSession);
        assertEquals("HTTP/1.1 407 Proxy Authentication Required", throughRouter("media.example:9"));
    }

    @Test
    public void roamingGivesTheWarningAndStartsNothing() throws Exception {
        stopApp();
        // Deleting the registration file and setting the network to roaming makes this start begin
        // unregistered while roaming.
        app().deleteFile(REGISTRATION_FILE);
        server.reset();
        NetworkInfo network = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        ReflectionHelpers.callInstanceMethod(network, "setRoaming", ClassParameter.from(boolean.class, true));
        super.startApp();
        // The sleep and idle give the background start time to post its warning before the absence
        // of a session and of a cache is asserted.
        Thread.sleep(300);
        idle();
        assertEquals(1, shown(Trans.Strings.STR_ROAMING.getStr()));
        assertFalse(BrireVio.zActiveSession());
        assertTrue(server.sessionEnds.isEmpty());
        assertNull(RegistrationTask.loadCached(app()));
    }

    @Test
    public void expiredCacheRunsTheUpdateCheckWhichResetsTheCachedData() throws Exception {
        stopApp();
        long now = System.currentTimeMillis() / 1000;
        // duration holds an end time in seconds, and now minus 60 is already past, so the cache is
        // expired before the start.
        new RegistrationCache(app(), new JSONObject().put("response", 200).put("duration", now - 60).put("hmac", "h")).save(app());
        server.reset();
        super.startApp();
        assertFalse(BrireVio.zActiveSession());
        // The update check deletes the registration file and the sponsor-start preference. A
        // last_check of at least now shows it ran during this start.
        await(() -> !new File(app().getFilesDir(), REGISTRATION_FILE).exists()
                && !app().getSharedPreferences(BrireVio.SPONSOR_PREFS, 0).contains(BrireVio.SPONSOR_START));
        assertTrue(app().getSharedPreferences("lf_update_check", 0).getLong("last_check", 0) >= now);
    }

    @Test
    public void aPingAnswered410EndsTheSession() throws Exception {
        stopApp();
        server.reset();
        // Clearing the saved ping state makes this start ping again. The test then expects the
        // cached response to become 410, an expiry notice to be shown once and the selector to be
        // removed.
        app().getSharedPreferences("lf_ping_request", 0).edit().clear().commit();
        super.startApp();
        await(() -> !BrireVio.zActiveSession());
        assertEquals(410, RegistrationTask.loadCached(app()).getLong(RegDataStore.Fields.Response));
        assertEquals(1, shown(Trans.Strings.STR_EXPIRED_TEXT.getStr()));
        assertNull(ProxySelector.getDefault());
    }

    @Test
    public void logsAreUploadedAndKeptOnFileWhileOffline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // With no active network, stopping writes the log to LOG_FILE instead of uploading it.
        shadowOf(cm).setActiveNetworkInfo(null);
        stopApp();
        assertTrue(new File(app().getFilesDir(), LOG_FILE).exists());

        shadowOf(cm).setActiveNetworkInfo(mobile);
        restart(true);
        // Back online, the next start reads the file back and deletes it. The upload after the
        // following stop then holds the ends of both runs.
        assertFalse("read back at init", new File(app().getFilesDir(), LOG_FILE).exists());
        stopApp();
        // one upload holds both runs' ends
        await(() -> server.logs.stream().anyMatch(log -> log.toString().split("LF 15").length - 1 == 2));
    }

    @Test
    public void eventsAreKeptOnADeviceWithoutWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Sixty events are recorded with no wifi network; the last one, "event 59", must still
        // reach the server after the stop.
        for (int i = 0; i < 60; i++) Logger.recordEvent(3, "flow", "event " + i);
        stopApp();
        await(() -> server.logs.stream().anyMatch(log -> log.toString().contains("event 59")));
    }

    @Test
    public void aStoredCrashIsReportedOnce() throws Exception {
        stopApp();
        // A crash stored under "crash" is reported at start and then cleared. After a restart and
        // a stop, at least three uploads arrive, yet only one has a crash as its first data entry.
        app().getSharedPreferences("lf_log_setting", 0).edit().putString("crash", "java.lang.IllegalStateException: boom").commit();
        super.startApp();
        await(() -> app().getSharedPreferences("lf_log_setting", 0).getString("crash", null) == null);
        restart(true);
        stopApp();
        await(() -> server.logs.size() >= 3);
        int crashes = 0;
        for (JSONObject log : server.logs)
            if (log.getJSONArray("data").getJSONObject(0).optString("event").equals("crash")) crashes++;
        assertEquals(1, crashes);
    }

    @Test
    public void theUsageReportSendsOnlyTheBytesNotYetReported() throws Exception {
        // First 6 MB received is reported until this session's reports add up to the total usage.
        // The next 5 MB sent must be reported as exactly 5 MB, so no byte is counted twice.
        TrafficLog.addTrafficBytes(app(), "bytes_rcv", 6 * MB);
        alarm();
        await(() -> reported().stream().mapToLong(Long::longValue).sum() == BrireVio.zGetUsage().getTotalUsage());
        long first = BrireVio.zGetUsage().getTotalUsage();
        TrafficLog.addTrafficBytes(app(), "bytes_sent", 5 * MB);
        alarm();
        await(() -> reported().contains(5L * MB));
        assertEquals(first + 5 * MB, reported().stream().mapToLong(Long::longValue).sum());
    }

    /** The bytes this session's reports sent. */
    List<Long> reported() throws Exception {
        List<Long> bytes = new ArrayList<>();
        for (JSONObject report : server.usageReports)
            if (report.optString("auth").equals(SdkState.hmac)) bytes.add(report.getLong("bytes_used"));
        return bytes;
    }

    @Test
    public void endingSessionAndDataCapWarningsAppearOnceEach() throws Exception {
        stopApp();
        long now = System.currentTimeMillis() / 1000;
        // The session ends in an hour and has a 50 MB cap. Two alarms show the ending warning
        // once; then 60 MB pushes usage over the cap, and two more alarms show the cap warning
        // once without repeating the ending warning.
        saved = new JSONObject().put("response", 200).put("start_time", now - 60).put("duration", now + 3600)
                .put("max_data", 50 * MB).put("hmac", "h").put("log", 3);
        super.startApp();
        alarm();
        alarm();
        assertEquals(1, shown(Trans.Strings.STR_SESSION_ENDING.getStr()));
        TrafficLog.addTrafficBytes(app(), "bytes_rcv", 60 * MB);
        alarm();
        alarm();
        assertEquals(1, shown(Trans.Strings.STR_DATA_HIT.getStr()));
        assertEquals(1, shown(Trans.Strings.STR_SESSION_ENDING.getStr()));
        assertNull("over the cap the proxy stops", ProxySelector.getDefault());
    }
}
