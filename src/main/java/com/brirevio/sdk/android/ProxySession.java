/*
 * Serves one accepted client connection of a local HTTP proxy: run() parses the request, picks a
 * route and relays bytes between the client and the remote side, then closes everything and
 * reports byte counts to the completion listener. There are three routes: a proxied HTTPS request
 * is fetched through the router proxy; other requests go to an upstream proxy when setTargets
 * configured one for that protocol; everything else connects directly to the requested host.
 * Static state is shared by all sessions: the upstream targets, the allowed-host set filled on a
 * background thread by loadAllowedHosts, and a cached auth token. The worker thread object is the
 * monitor for all waits and notifications, and stop() from another thread uses it to end a
 * session.
 */
package com.brirevio.sdk.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;

class ProxySession implements Runnable {
    /**
     * Upstream target for plain HTTP requests; null means no proxy is used for HTTP, and the port
     * is cast to int when connecting.
     */
    private static String httpHost = null;
    private static long httpPort = 0;
    /**
     * Upstream target for HTTPS and CONNECT requests; null means those requests go direct.
     */
    private static String connectHost = null;
    private static long connectPort = 0;
    /**
     * Replaced as a whole by the loader thread and never changed in place, so the volatile write
     * makes a fully built set visible to sessions. Null or empty lets every host through.
     */
    private static volatile Set<String> allowedHosts = null;
    private final Socket clientSocket;
    /**
     * Cached once per process and shared by all sessions.
     */
    private static String authToken = null;
    private final int sessionId;
    /**
     * Created in run() but also closed by stop() from another thread, which unblocks a relay
     * reading from it.
     */
    private Socket remoteSocket;
    private ConnectionStats stats;
    private Enums.OnSessionComplete completionListener;
    /**
     * Set at the start of run() and cleared at its end. It serves as the lock and wait/notify
     * monitor tying run(), the relay callbacks and stop() together.
     */
    private Thread workerThread = null;
    /**
     * Progress marker written by run() and only logged by stop().
     */
    private Enums.States state = Enums.States.NOT_STARTED;

    protected ProxySession(int sessionId, Socket clientSocket, Enums.OnSessionComplete listener) {
        this.clientSocket = clientSocket;
        this.sessionId = sessionId;
        completionListener = listener;
    }

    protected static void setTargets(String host, long port, String sHost, long sPort) {
        // Empty strings are turned into null, so needsProxy treats an empty host the same as no
        // target.
        httpHost = ((host == null) || "".equals(host)) ? null : host;
        httpPort = port;
        connectHost = ((sHost == null) || "".equals(sHost)) ? null : sHost;
        connectPort = sPort;
        Logger.logDebug("H: " + httpHost + ":" + httpPort + " S: " + connectHost + ":" + connectPort);
    }

    protected static void loadAllowedHosts(final Context context) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a config the allowed-host set stays as it was, which with no earlier
                    // load means all hosts are allowed.
                    if (BrireVio.getConfig() == null) {
                        return;
                    }
                    String urlString = ServerEndpoints.getInstance().getUrlListUrl();
                    URL url = new URL(urlString);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("x-tf-access", "yes");
                    OutputStream out = connection.getOutputStream();
                    // LinkedHashMap keeps the fields in insertion order in the form-encoded body.
                    LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
                    payload.put("device_id", SdkState.getDeviceId(context));
                    payload.put("app_id", SdkState.appId);
                    payload.put("carrier", RouterController.getOperatorName(context));
                    payload.put("version", "1.0");

                    StringBuilder postData = new StringBuilder();
                    for (Map.Entry<String, Object> en : payload.entrySet()) {
                        if (postData.length() != 0) {
                            postData.append('&');
                        }
                        postData.append(URLEncoder.encode(en.getKey(), "UTF-8"));
                        postData.append('=');
                        postData.append(URLEncoder.encode(String.valueOf(en.getValue()), "UTF-8"));
                    }
                    out.write(postData.toString().getBytes("UTF-8"));
                    out.close();

                    int serverResponseCode = connection.getResponseCode();
                    if (serverResponseCode == 200) {
                        try {
                            InputStream in = connection.getInputStream();
                            Scanner s = new Scanner(in);
                            // The \A delimiter makes the whole stream one token, so next() returns
                            // the full body; an empty body throws NoSuchElementException, caught
                            // below.
                            String json = s.useDelimiter("\\A").next();
                            s.close();

                            if (json != null) {
                                JSONArray a = new JSONArray(json);
                                // An empty array or a non-200 response leaves the previous set in
                                // place rather than clearing it.
                                if (a.length() != 0) {
                                    // filled before it is shown to the sessions
                                    Set<String> hosts = new HashSet<>();
                                    for (int i = 0; i < a.length(); i++) {
                                        hosts.add(a.getString(i));
                                    }
                                    allowedHosts = hosts;
                                }
                            }
                        } catch (NoSuchElementException e) {
                            // skip empty responses
                        }
                    }
                } catch (Exception e) {
                    // Any failure (network, malformed JSON, non-string entries) only gets logged;
                    // the thread then ends.
                    Logger.saveCrash(e);
                }
            }
        });
        t.start();
    }

    protected static void setProxyCredentials(String login, String password) {
    }

    private String getAuthToken() {
        // If the SDK value is still null it is read again on the next call, because only a
        // non-null value sticks.
        if (authToken == null) {
            authToken = SdkState.hmac;
        }
        return authToken;
    }

    protected void stop() {
        Logger.logDebug("S T: " + this.state.name());
        // run() clears workerThread when it ends, so the thread is read once
        Thread worker = workerThread;
        if (worker != null) {
            // Synchronizing on the worker thread object uses the same monitor run() waits on, so
            // notifyAll below can wake it. Interrupting and closing both sockets also unblocks
            // reads in progress in the parser or relays.
            synchronized (worker) {
                worker.interrupt();
                if ((clientSocket != null) && clientSocket.isConnected()) {
                    try {
                        clientSocket.close();
                    } catch (IOException e) {
                        Logger.saveCrash(e);
                    }
                }
                if (remoteSocket != null) {
                    try {
                        remoteSocket.close();
                    } catch (IOException e) {
                        Logger.saveCrash(e);
                    }
                }
                // Wakes the wait in either branch of run(), which then moves to FINISH and its
                // cleanup.
                worker.notifyAll();
            }
        }
    }

    private boolean isHostAllowed(String host) {
        boolean res = false;

        // No list loaded means no filtering, and such hosts are not passed to countHost.
        if ((allowedHosts == null) || (allowedHosts.size() == 0)) {
            res = true;
            return res;
        }

        Logger.countHost(host);

        String[] check = host.split("\\.");
        // A single-label name such as "localhost" is rejected whenever a list exists.
        if (check.length < 2) {
            return res;
        }

        // only the last three labels of the host name are matched
        int startidx = 0;
        if (check.length > 3) {
            startidx = check.length - 3;
        }
        // Any single matching label is enough. For "a.b.example.com" the labels are [a, b,
        // example, com]; startidx becomes 1, so "b", "example" and "com" are looked up.
        for (int i = startidx; i < check.length; i++) {
            res = allowedHosts.contains(check[i]);
            if (res) {
                break;
            }
        }
        return res;
    }

    private boolean needsProxy(HttpRequest req) {
        // Since && binds tighter than ||, this reads as: (HTTPS or CONNECT) with a connect target
        // set, or plain HTTP with an HTTP target set.
        return ((req.protocol == Enums.Protocol.HTTPS)
                || (req.command == Enums.RequestCommand.CONNECT)) && (connectHost != null)
                || ((req.protocol == Enums.Protocol.HTTP) && (httpHost != null));
    }

    @Override
    public void run() {
        InputStream clientStream = null;
        OutputStream clientOut = null;
        InputStream remoteStream = null;
        OutputStream remoteOut = null;
        Thread clientToRemoteThread = null;
        Thread remoteToClientThread = null;
        Thread mediaThread = null;
        HttpRequest rq = null;
        // Published first so stop() can find this thread as soon as the session has started.
        workerThread = Thread.currentThread();
        state = Enums.States.START;
        try {
            clientStream = clientSocket.getInputStream();
            clientOut = clientSocket.getOutputStream();

            if (!clientSocket.isConnected()) {
                state = Enums.States.NO_CONNECT;
                return;
            }

            state = Enums.States.PROCESS_HEADER;
            rq = HttpRequest.parseRequestStream(clientStream, sessionId);

            if (rq == null) {
                // A null parse result goes through the IOException path, so the client gets a 500
                // reply if its socket is still open.
                throw new IOException();
            }

            if (rq.isProxied && (rq.protocol == Enums.Protocol.HTTPS)) {
                // fetched through the router proxy and streamed back to the client
                URL url = new URL(rq.requestLine[1]);
                InetSocketAddress proxyAddr = new InetSocketAddress(RouterController.resolveRouterHost(), RouterController.resolveRouterPort());
                Proxy inetProxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
                Logger.logDebug("Stream: " + url.getHost());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection(inetProxy);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                for (String key : rq.headers.keySet()) {
                    for (String header_line : rq.headers.get(key)) {
                        connection.addRequestProperty(key, header_line);
                    }
                }
                connection.setRequestProperty("Connection", "close");
                connection.connect();
                remoteStream = connection.getInputStream();

                stats = new ConnectionStats();

                // This relay has no callback, so nothing in the session notifies the worker; only
                // stop() ends the wait below.
                mediaThread = new Thread(new StreamRelay(sessionId + "-media",
                        null, -1, remoteStream, clientOut, false,
                        false));
                mediaThread.start();
                // With rq cleared, the finally block leaves this request's headers alone.
                rq = null;

                state = Enums.States.WAIT;

                // released by stop()
                synchronized (workerThread) {
                    workerThread.wait();
                }
                state = Enums.States.FINISH;
            } else {
                stats = new ConnectionStats();

                // Added to every request on the direct and upstream-proxy routes, before the host
                // check.
                rq.setHeader("x-tf-access", "yes");

                if (!isHostAllowed(rq.host)) {
                    state = Enums.States.NOT_ALLOWED;
                    // Sets NOT_ALLOWED before throwing; the client then gets a 500 reply carrying
                    // the message "Host isn't allowed".
                    throw new IOException("Host isn't allowed");
                }
                state = Enums.States.REMOTE_CONNECT;
                remoteSocket = new Socket();

                boolean useProxy = needsProxy(rq);

                if (useProxy) {
                    rq.setHeader("Proxy-Authorization", getAuthToken());
                    rq.setHeader("x-session-num", String.valueOf(SdkState.hmacId));
                    // Plain HTTP through the proxy gets a 5-second read timeout. The HTTPS/CONNECT
                    // tunnel to connectHost has no read timeout set.
                    if (((rq.protocol != Enums.Protocol.HTTPS)
                            && (rq.command != Enums.RequestCommand.CONNECT))) {
                        remoteSocket.connect(new InetSocketAddress(httpHost, (int) httpPort));
                        remoteSocket.setSoTimeout(5000);
                    } else {
                        remoteSocket.connect(new InetSocketAddress(connectHost, (int) connectPort));
                    }
                } else {
                    remoteSocket.connect(new InetSocketAddress(rq.host, rq.port));
                    remoteSocket.setSoTimeout(5000);

                    // direct connection: absolute URI becomes a path
                    if (rq.requestLine[1].startsWith("http")) {
                        try {
                            URL encodedUrl = new URL(rq.requestLine[1]);
                            rq.requestLine[1] = encodedUrl.getFile();
                        } catch (MalformedURLException e) {
                            // do nothing
                        }
                    }

                    // Proxy-Connection is a header for proxies, so it is dropped before the
                    // request reaches the origin.
                    if (rq.getHeader("Proxy-Connection") != null) {
                        rq.removeHeader("Proxy-Connection");
                    }
                }

                // stop() may have run during the blocking connect. isInterrupted() keeps the flag
                // set, and throwing here ends the session as INTERRUPTED without a 500 reply.
                synchronized (workerThread) {
                    if (workerThread.isInterrupted()) {
                        throw new InterruptedException();
                    }
                }

                remoteStream = remoteSocket.getInputStream();
                remoteOut = remoteSocket.getOutputStream();
                Logger.logDebug("SID: " + sessionId + "\r\n" + rq.host + ":" + rq.port);
                state = Enums.States.PROCESS;
                // On a direct tunnel this session answers CONNECT itself, then passes raw bytes.
                // Through a proxy the request, including CONNECT, is forwarded so the upstream
                // answers. Bytes sent are counted by string length.
                if (((rq.protocol == Enums.Protocol.HTTPS)
                        || (rq.command == Enums.RequestCommand.CONNECT)) && !useProxy) {
                    String rp = "HTTP/1.1 200 connected\r\nConnection: close\r\n\r\n";
                    stats.bytesSent += rp.length();
                    clientOut.write(rp.getBytes());
                } else {
                    String reqstring = rq.toString();
                    stats.bytesSent += reqstring.length();
                    remoteOut.write(reqstring.getBytes());
                }
                // The client's declared body length is passed to the client-to-remote relay.
                long size = rq.getContentLength();

                // The fifth relay argument is true only for direct plain HTTP.
                remoteToClientThread = new Thread(new StreamRelay(sessionId + "-r2l", new StreamRelay.TransferCallback() {
                    @Override
                    public void onFinished(long amount, String details) {
                        // This callback notifies the worker, so the remote-to-client side
                        // finishing ends the session. Stats are updated under the same lock the
                        // listener call takes.
                        synchronized (workerThread) {
                            stats.bytesReceived += amount;
                            if (details != null) {
                                stats.label = "Rcv thr: " + details;
                            }
                            workerThread.notify();
                        }
                    }
                },
                        -1, remoteStream, clientOut, ((!useProxy) && (rq.protocol ==
                        Enums.Protocol.HTTP)), false
                ));

                clientToRemoteThread = new Thread(new StreamRelay(sessionId + "-l2r", new StreamRelay.TransferCallback() {
                    @Override
                    public void onFinished(long amount, String details) {
                        // Unlike the other callback this one does not notify, so the client side
                        // finishing alone does not end the wait.
                        synchronized (workerThread) {
                            stats.bytesSent += amount;
                            if (details != null) {
                                stats.label = "Send thr:" + details;
                            }
                        }
                    }
                }, size, clientStream, remoteOut, false, useProxy));

                synchronized (workerThread) {
                    if (workerThread.isInterrupted()) {
                        throw new InterruptedException();
                    }

                    // started under the lock, so the relay's notify cannot come before the wait
                    clientToRemoteThread.start();
                    remoteToClientThread.start();

                    state = Enums.States.WAIT;

                    // released when the remote-to-client relay finishes or by stop()
                    workerThread.wait();
                }
                state = Enums.States.FINISH;
            }
        } catch (InterruptedException ie) {
            // No 500 reply is written when the session was stopped.
            state = Enums.States.INTERRUPTED;
        } catch (IOException | IllegalAccessException e) {
            try {
                // stop() closes the client socket, so the isClosed check skips the reply after a
                // stop. The exception text is used both as the status reason and as the body.
                if ((clientSocket != null) && !clientSocket.isClosed() && clientSocket.isConnected() && (clientOut != null)) {
                    String rp = "HTTP/1.1 500 error - " + e.toString() + "\r\n\r\n" + e.toString();
                    clientOut.write(rp.getBytes());
                }
            } catch (IOException writeError) {
                Logger.saveCrash(writeError);
            }
        } finally {
            if ((rq != null) && (rq.headers != null)) {
                // Clears the parsed request's headers once the session is over; after the
                // router-stream branch rq is null and this is skipped.
                rq.headers.clear();
            }
            if (clientStream != null) {
                try {
                    clientStream.close();
                } catch (Exception e) {
                    // skip
                }
            }
            if (clientOut != null) {
                try {
                    clientOut.close();
                } catch (Exception e) {
                    // skip
                }
            }
            if (remoteStream != null) {
                try {
                    remoteStream.close();
                } catch (Exception e) {
                    // skip
                }
            }
            if (remoteOut != null) {
                try {
                    remoteOut.close();
                } catch (Exception e) {
                    // skip
                }
            }

            // Interrupting, together with closing the streams and sockets, makes relays still
            // running stop their transfers.
            if ((clientToRemoteThread != null) && (clientToRemoteThread.isAlive())) {
                clientToRemoteThread.interrupt();
            }
            if ((remoteToClientThread != null) && (remoteToClientThread.isAlive())) {
                remoteToClientThread.interrupt();
            }
            if ((mediaThread != null) && (mediaThread.isAlive())) {
                mediaThread.interrupt();
            }
            if (remoteSocket != null) {
                try {
                    remoteSocket.close();
                } catch (IOException e) {
                    // skip
                }
            }
            try {
                clientSocket.close();
            } catch (IOException e) {
                Logger.saveCrash(e);
            }
            // Polls in one-second steps until both relays have exited, so their callbacks have
            // added to stats before the listener sees them. The media relay is not waited for.
            while (((clientToRemoteThread != null) && (clientToRemoteThread.isAlive())) ||
                    ((remoteToClientThread != null) && (remoteToClientThread.isAlive()))) {
                try {
                    synchronized (this) {
                        wait(1000);
                    }
                } catch (InterruptedException ignored) {

                }
            }
            if (completionListener != null) {
                // Taken on the same monitor as the relay callbacks. stats is null when the session
                // failed before a route was chosen, for example on a parse failure.
                synchronized (workerThread) {
                    if (stats != null) {
                        Logger.logDebug("SID: " + sessionId + " S: " + stats.bytesSent + " R: " + stats.bytesReceived);
                    }
                    completionListener.onComplete(this, stats);
                }
            }
            // Cleared last, so a later stop() finds no worker and does nothing.
            workerThread = null;
        }
    }
}
