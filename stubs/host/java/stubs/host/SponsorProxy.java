/*
 * Small working replacement of the sponsor's proxy that a registration names (http_host, http_port,
 * https_host, https_port of an app in stubs/host/sdk-server.json; stubs/host/hosts points the host
 * name at this machine). It listens on the ports the settings name, relays a request with an
 * absolute URL to its origin and answers a CONNECT with a tunnel, each request only when its
 * Proxy-Authorization is an hmac that SdkServer issued for a session still live; any other request
 * gets 407, and an origin that cannot be reached 502. No caching, no other authentication.
 */
package stubs.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class SponsorProxy {
    private static SponsorProxy instance;
    private final SdkServer server;
    /** Each request relayed: its request line, Proxy-Authorization and x-session-num. */
    public final List<String> relayed = new CopyOnWriteArrayList<>();

    private SponsorProxy(SdkServer server) {
        this.server = server;
    }

    public static synchronized SponsorProxy start() throws Exception {
        if (instance == null) {
            instance = new SponsorProxy(SdkServer.start());
            Set<Integer> ports = new TreeSet<>();
            for (Iterator<String> ids = instance.server.apps.keys(); ids.hasNext(); ) {
                JSONObject app = instance.server.apps.getJSONObject(ids.next());
                for (String field : new String[] {"http_port", "https_port"}) {
                    if (app.has(field)) ports.add(app.getInt(field));
                }
            }
            for (int port : ports) {
                ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                Thread accepting = new Thread(() -> {
                    try {
                        while (true) {
                            Socket client = listener.accept();
                            new Thread(() -> instance.serve(client)).start();
                        }
                    } catch (IOException ignored) {
                    }
                });
                accepting.setDaemon(true);
                accepting.start();
                System.out.println("Sponsor proxy: listening on port " + port);
            }
        }
        return instance;
    }

    private void serve(Socket client) {
        try (Socket connection = client) {
            InputStream in = connection.getInputStream();
            OutputStream out = connection.getOutputStream();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                    int colon = header.indexOf(':');
                    if (colon > 0) headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
                String hmac = headers.remove("Proxy-Authorization");
                if (!server.authorizes(hmac)) {
                    System.out.println("Sponsor proxy: 407 " + line);
                    out.write("HTTP/1.1 407 Proxy Authentication Required\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                relayed.add(line + " " + hmac + " " + headers.get("x-session-num"));
                System.out.println("Sponsor proxy: " + line + " for session " + headers.get("x-session-num"));
                String[] words = line.split(" ");
                Socket origin;
                try {
                    if (words[0].equals("CONNECT")) {
                        int colon = words[1].lastIndexOf(':');
                        origin = new Socket(words[1].substring(0, colon), Integer.parseInt(words[1].substring(colon + 1)));
                    } else {
                        URL url = new URL(words[1]);
                        origin = new Socket(url.getHost(), url.getPort() < 0 ? 80 : url.getPort());
                        words[1] = url.getFile();
                    }
                } catch (IOException | RuntimeException e) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                try (Socket remote = origin) {
                    if (words[0].equals("CONNECT")) {
                        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        Thread upstream = new Thread(() -> {
                            try {
                                in.transferTo(remote.getOutputStream());
                                remote.shutdownOutput();
                            } catch (IOException ignored) {
                            }
                        });
                        upstream.start();
                        remote.getInputStream().transferTo(out);
                        return;
                    }
                    // one origin connection a request, so the answer ends where the origin closes
                    headers.remove("Proxy-Connection");
                    headers.put("Connection", "close");
                    StringBuilder head = new StringBuilder(String.join(" ", words)).append("\r\n");
                    headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
                    OutputStream toOrigin = remote.getOutputStream();
                    toOrigin.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                    toOrigin.write(in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0"))));
                    remote.getInputStream().transferTo(out);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** One line of a request head without its CRLF; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
