/*
 * Small working replacement of the sponsored-data SDK's servers (ServerEndpoints: register, ping,
 * check_update, url_list, logdata, log), which cannot be had here. Apps and their keys, session
 * length, data cap, ping interval, log level, allowed hosts and the sponsor's proxy (host names and
 * ports) come from stubs/host/sdk-server.json.
 * register and ping decrypt the request as RegistrationTask and AesCipher build it, with the key
 * of the app id sent, and answer an encrypted registration naming the app's proxy, if it has one,
 * and an hmac that SponsorProxy accepts while the session lives: an unknown app gets 403, a request
 * that does not decrypt 400, a ping for a device with no live session 410. check_update answers
 * whether the device's cached data is to be reset (its session is over and the app renews
 * sessions); url_list the app's hosts; logdata and log keep what they receive and print it.
 */
package stubs.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SdkServer {
    static final String SETTINGS = "stubs/host/sdk-server.json";
    static final byte[] IV = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static SdkServer instance;
    private static Object listener;

    final JSONObject apps;
    /** Session end (seconds) by app and device. */
    public final Map<String, Long> sessionEnds = new ConcurrentHashMap<>();
    /** The session of each hmac issued. */
    private final Map<String, String> hmacSessions = new ConcurrentHashMap<>();
    public final List<JSONObject> usageReports = new CopyOnWriteArrayList<>();
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    private int hmacIds = 0;
    /** The session number of the last ping answered. */
    public volatile int lastPing = 0;

    private SdkServer(JSONObject settings) throws Exception {
        apps = settings.getJSONObject("apps");
    }

    public static synchronized SdkServer start() throws Exception {
        if (instance == null) {
            instance = new SdkServer(new JSONObject(new String(Files.readAllBytes(Paths.get(SETTINGS)), StandardCharsets.UTF_8)));
        }
        if (listener != TlsHost.get()) {
            listener = TlsHost.get();
            TlsHost.get().createContext("/api/", instance::api);
            TlsHost.get().createContext("/log", instance::log);
        }
        return instance;
    }

    /** Forgets every session and all it received. */
    public synchronized void reset() {
        lastPing = 0;
        sessionEnds.clear();
        hmacSessions.clear();
        usageReports.clear();
        logs.clear();
    }

    static Cipher cipher(int mode, String appKey) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(appKey.getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/api/register") || path.equals("/api/ping")) {
                register(exchange, path.endsWith("ping"));
            } else if (path.equals("/api/check_update")) {
                String appId = exchange.getRequestHeaders().getFirst("app_id");
                String device = exchange.getRequestHeaders().getFirst("device_id");
                JSONObject app = apps.optJSONObject(String.valueOf(appId));
                boolean reset = app != null && app.optBoolean("renew_ended_sessions") && !live(appId, device);
                TlsHost.answer(exchange, 200, new JSONObject().put("reset", reset).toString());
            } else if (path.equals("/api/url_list")) {
                JSONObject app = apps.optJSONObject(String.valueOf(TlsHost.form(exchange).get("app_id")));
                if (app == null) {
                    TlsHost.answer(exchange, 403, "");
                } else {
                    TlsHost.answer(exchange, 200, app.getJSONArray("hosts").toString());
                }
            } else if (path.startsWith("/api/logdata")) {
                JSONObject report = new JSONObject(TlsHost.form(exchange)).put("auth", exchange.getRequestHeaders().getFirst("x-log-auth"));
                usageReports.add(report);
                System.out.println("SDK server: usage " + report);
                TlsHost.answer(exchange, 200, "");
            } else {
                TlsHost.answer(exchange, 404, "");
            }
        } catch (Exception e) {
            TlsHost.answer(exchange, 400, String.valueOf(e));
        }
    }

    private void log(HttpExchange exchange) throws IOException {
        Map<String, String> form = TlsHost.form(exchange);
        JSONObject entry;
        try {
            entry = new JSONObject().put("device_id", form.get("device_id")).put("app_id", form.get("app_id"))
                    .put("auth", exchange.getRequestHeaders().getFirst("x-log-auth")).put("data", new JSONArray(form.get("data")));
        } catch (Exception e) {
            TlsHost.answer(exchange, 400, "");
            return;
        }
        logs.add(entry);
        System.out.println("SDK server: log " + entry);
        TlsHost.answer(exchange, 200, "");
    }

    private boolean live(String appId, String device) {
        return live(appId + "|" + device);
    }

    private boolean live(String session) {
        Long end = session == null ? null : sessionEnds.get(session);
        return end != null && end > System.currentTimeMillis() / 1000;
    }

    /** Whether hmac was issued for a session still live, which is what the sponsor's proxy asks. */
    public boolean authorizes(String hmac) {
        return hmac != null && live(hmacSessions.get(hmac));
    }

    private synchronized void register(HttpExchange exchange, boolean ping) throws Exception {
        Map<String, String> form = TlsHost.form(exchange);
        String appId = form.get("app_id");
        JSONObject app = apps.optJSONObject(String.valueOf(appId));
        if (app == null) {
            TlsHost.answer(exchange, 403, "unknown app");
            return;
        }
        JSONObject request;
        try {
            byte[] sealed = Base64.getDecoder().decode(form.get("data"));
            request = new JSONObject(new String(cipher(Cipher.DECRYPT_MODE, app.getString("key")).doFinal(sealed), StandardCharsets.UTF_8));
        } catch (Exception e) {
            TlsHost.answer(exchange, 400, "bad request");
            return;
        }
        String device = request.getString("device_id");
        String session = appId + "|" + device;
        long now = System.currentTimeMillis() / 1000;
        if (ping && !live(appId, device)) {
            TlsHost.answer(exchange, 410, "");
            return;
        }
        if (!ping) {
            sessionEnds.put(session, now + app.getLong("session_seconds"));
        }
        long end = sessionEnds.get(session);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(app.getString("key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hmac = new StringBuilder();
        for (byte b : mac.doFinal((session + "|" + end).getBytes(StandardCharsets.UTF_8))) {
            hmac.append(String.format("%02x", b));
        }
        JSONObject registration = new JSONObject()
                .put("response", 200)
                .put("app_id", appId)
                .put("start_time", end - app.getLong("session_seconds"))
                .put("duration", end)
                .put("max_data", app.getLong("max_data"))
                .put("ping_int", app.getLong("ping_seconds"))
                .put("log", app.getLong("log_level"))
                .put("hmac", hmac.toString())
                .put("h_id", ++hmacIds);
        hmacSessions.put(hmac.toString(), session);
        for (String proxyField : new String[] {"http_host", "http_port", "https_host", "https_port"}) {
            registration.putOpt(proxyField, app.opt(proxyField));
        }
        if (ping) {
            lastPing = hmacIds;
        }
        System.out.println("SDK server: " + (ping ? "ping" : "register") + " " + device + " until " + end
                + (app.has("http_host") ? " through proxy " + app.get("http_host") + ":" + app.get("http_port") : ""));
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, app.getString("key")).doFinal(registration.toString().getBytes(StandardCharsets.UTF_8));
        TlsHost.answer(exchange, 200, Base64.getEncoder().encodeToString(sealed));
    }
}
