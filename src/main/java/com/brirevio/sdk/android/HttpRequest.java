/*
 * Parses an HTTP request head, from a byte buffer or an input stream, into its three request-line
 * words and a case-insensitive header map, then works out the target host, port and scheme. Both
 * parse methods first probe up to seven bytes for GET, POST or CONNECT and return null otherwise,
 * or when the request line is not exactly three words. They then hand the words and headers to the
 * private constructor, which resolves the target. Requests addressed to the router host carry an
 * encoded absolute URL in the path, which the constructor decodes and writes back into the request
 * line and Host header. toString rebuilds the head, and the header accessors read or replace
 * entries.
 */
package com.brirevio.sdk.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parsed HTTP request head: the request line split into words plus a header map keyed by the
 * header name in any case. bodyOffset is set only by parseRequestBytes.
 */
class HttpRequest {
    /**
     * The default of 80 stays when no port is found, as for a CONNECT target or Host header
     * without a colon.
     */
    protected int port = 80;
    protected Enums.Protocol protocol = Enums.Protocol.UNDEF;
    protected boolean isProxied = false;
    /**
     * Index in the parsed buffer just past the blank line that ends the head; it stays 0 for
     * stream-parsed and map-built requests.
     */
    protected int bodyOffset = 0;

    protected final Map<String, List<String>> headers;
    protected final String[] requestLine;
    protected Enums.RequestCommand command;
    protected String host;

    /**
     * Wraps an existing header map with no request line, so command and host stay unset and
     * toString cannot be used on such an instance.
     */
    protected HttpRequest(Map<String, List<String>> headers) {
        this.headers = headers;
        this.requestLine = null;
        this.isProxied = false;
    }

    private HttpRequest(String[] requestLine, Map<String, List<String>> headers) throws MalformedURLException {
        this.headers = headers;
        this.requestLine = requestLine;

        try {
            // valueOf throws IllegalArgumentException for a first word that names no constant,
            // e.g. "PUT"; the crash is logged and the finally block falls back to GET.
            command = Enums.RequestCommand.valueOf(this.requestLine[0]);
        } catch (Exception e) {
            Logger.saveCrash(e);
        } finally {
            if (command == null) command = Enums.RequestCommand.GET;
        }

        switch (command) {
            case GET:
            case POST:
                if (this.requestLine[1].startsWith("http")) {
                    URL url = new URL(this.requestLine[1]);
                    protocol = Enums.Protocol.valueOf(url.getProtocol().toUpperCase(Locale.US));
                    port = url.getPort();
                    if (port < 0) {
                        port = protocol == Enums.Protocol.HTTPS ? 443 : 80;
                    }
                    host = url.getHost();
                } else if (this.headers.containsKey("Host")) {
                    // The Host value is split on ':', so "a.com:8080" gives host a.com and port
                    // text 8080; "a.com:" yields one element because split drops trailing empty
                    // strings.
                    String[] strings = this.headers.get("Host").get(0).split(":");
                    host = strings[0];
                    int routerHostOrder = -1;
                    try {
                        // A NullPointerException here leaves the order at -1, so the request is
                        // handled as an ordinary origin-form one.
                        routerHostOrder = RouterController.resolveRouterHost().compareTo(host);
                    } catch (NullPointerException ignored) { }
                    if (routerHostOrder == 0) {
                        // Requests sent to the router host carry the URL-encoded target URL in the path
                        requestLine[1] = requestLine[1].substring(1);
                        try {
                            requestLine[1] = URLDecoder.decode(requestLine[1], "UTF-8");
                            Logger.logDebug("M: " + requestLine[1]);
                            if (!requestLine[1].startsWith("http")) throw new UnsupportedEncodingException();
             
                            isProxied = true;
                            URL url = new URL(requestLine[1]);
                            protocol = Enums.Protocol.valueOf(url.getProtocol().toUpperCase(Locale.US));
                            port = url.getPort();
           
                             // As in the absolute-form branch, the default port follows the
                             // scheme: 443 for HTTPS, otherwise 80.
                             if (port < 0)
                            {
                                if (protocol == Enums.Protocol.HTTPS)
                                {
                                    port = 443;
                                }
                                else
                                {
                                    port = 80;
                                }
                            }
                            host = url.getHost();
                            // The port is always spelled out, e.g. "a.com:80", and the
                            // case-insensitive map replaces any variant such as "host"; Connection
                            // is then dropped.
                            setHeader("Host", host + ":" + port);
                            removeHeader("Connection");
                                                     

                        } catch (UnsupportedEncodingException e) {
                            Logger.recordEvent(3L, "router", "RQH 1:" + host);
                        }
                    } else {
                        // Plain origin-form request: the port comes from the Host header, else
                        // stays 80, and protocol stays UNDEF.
                        if (strings.length > 1) {
                            port = parsePort(strings[1]);
                        }
                    }
                }
                break;
            case CONNECT:
                // The CONNECT target is in authority form, e.g. "example.com:443" gives host
                // example.com and port 443.
                String[] strings = requestLine[1].split(":");
                if (strings.length > 1) {
                    port = parsePort(strings[1]);
                }
                host = strings[0];
                break;
        }
    }

    /**
     * Unparseable text, e.g. "80a", records an event and yields 80.
     */
    private int parsePort(String value) {
        int p = 80;
        try {
            p = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger.recordEvent(1L, "router", "RQH 2:" + value);
        }
        return p;
    }

    /**
     * Reads one line a byte at a time, each byte taken as one char, up to size bytes. It stops at
     * end of stream, '\n' or a zero byte, and drops '\r', which still counts toward size. On
     * IOException it logs and returns what it has.
     */
    private static String readLine(InputStream inputStream, int size) {
        char ch;
        int read;
        int count = 0;
        StringBuilder stringBuilder = new StringBuilder(512);

        while (count < size) {
            try {
                read = inputStream.read();
                if (read < 0) break;
                ch = (char) read;
                if (ch == '\n' || ch <= 0) break;
                if (ch != '\r') stringBuilder.append(ch);
                count++;
            } catch (IOException e) {
                Logger.saveCrash(e);
                break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Buffer counterpart of readLine: reads bytes from offset up to length-1, so it returns ""
     * once offset reaches length. Any exception, such as an index beyond the array, ends the line
     * early.
     */
    private static String readLineBytes(final byte[] buffer, int offset, final int length) {
        char ch;
        int pos;
        StringBuilder stringBuilder = new StringBuilder(512);
        int end = length - offset;
        int count = 0;
        while (count < end) {
            try {
                pos = offset + count;
                ch = (char) buffer[pos];
                if (ch == '\n' || ch <= 0) break;
                if (ch != '\r') stringBuilder.append(ch);
                count++;
            } catch (Exception e) {
                break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Lines without ':' or starting with ':' are ignored. Repeated names append to one list in
     * arrival order. Names match in any case, as HTTP has them, so "host" and "Host" share a key.
     */
    protected static void parseHeader(Map<String, List<String>> headers, String header) {
        int seperator = header.indexOf(':');
        if (seperator > 0) {
            String key = header.substring(0, seperator).trim();
            List<String> values = headers.get(key);
            if (values == null) {
                values = new ArrayList<>();
                headers.put(key, values);
            }
            values.add(header.substring(seperator + 1).trim());
        }
    }

    protected static HttpRequest parseRequestBytes(final byte[] buffer, final int length) throws Exception {
        // Seven bytes cover the longest method name, CONNECT. The check is a substring test on
        // that probe, so leading whitespace or a missing method returns null before anything more
        // is read.
        String requestLine = readLineBytes(buffer, 0, 7);

        if (requestLine == null
                || requestLine.length() <= 0
                || Character.isWhitespace(requestLine.charAt(0))
                || !(requestLine.contains("GET") || requestLine.contains("POST") || requestLine.contains("CONNECT"))) {
            return null;
        }

        StringBuilder builder = new StringBuilder(requestLine);
        // Continues the request line from where the 7-byte probe stopped. Only the first length
        // bytes of buffer are read.
        builder.append(readLineBytes(buffer, requestLine.length(), length));

        String rl = builder.toString();
        // Offsets assume each line ends in a two-byte CRLF. Example: "GET / HTTP/1.1" (14 chars)
        // gives 16, "Host: a" (7) adds 9 for 25, and the blank line's +2 below gives a body start
        // of 27.
        int bodyOffset = rl.length() + 2;
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // The split is on single whitespace characters, so a double space yields an empty word and
        // a fourth entry, which rejects the request.
        String[] words = rl.split("\\s");
        if (words.length != 3) {
            return null;
        }
        // Header lines are read until the blank line or the end of the first length bytes.
        for (; ; ) {
            String header = readLineBytes(buffer, bodyOffset, length);
            if (header != null && header.length() > 0) {
                bodyOffset += header.length() + 2;
                parseHeader(headers, header);
            } else {
                break;
            }
        }
        HttpRequest request = new HttpRequest(words, headers);
        bodyOffset += 2;
        request.bodyOffset = bodyOffset;
        return request;
    }

    /**
     * Same steps as parseRequestBytes, but on a stream with each line capped at 8192 bytes. The
     * stream is left just past the blank line with any body unread, and bodyOffset stays 0.
     */
    protected static HttpRequest parseRequestStream(final InputStream inputStream, final int length) throws IOException {
        String requestLine = readLine(inputStream, 7);

        if (requestLine == null
                || requestLine.length() <= 0
                || Character.isWhitespace(requestLine.charAt(0))
                || !(requestLine.contains("GET") || requestLine.contains("POST") || requestLine.contains("CONNECT"))) {
            return null;
        }

        StringBuilder builder = new StringBuilder(requestLine);
        builder.append(readLine(inputStream, 8192));

        String rl = builder.toString();
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String[] words = rl.split("\\s");
        if (words.length != 3) {
            return null;
        }
        for (; ; ) {
            String header = readLine(inputStream, 8192);
            if (header != null && header.length() > 0) {
                parseHeader(headers, header);
            } else {
                break;
            }
        }
        return new HttpRequest(words, headers);
    }

    /**
     * Replaces every value under key with the single value.
     */
    protected void setHeader(String key, String value) {
        if (headers.containsKey(key)) headers.remove(key);
        List<String> ls = new ArrayList<>();
        headers.put(key, ls);
        ls.add(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);
        sb.append(requestLine[0]).append(' ').append(requestLine[1]).append(' ').append(requestLine[2]).append("\r\n");
        for (String key : headers.keySet()) {
            for (String value : headers.get(key)) {
                sb.append(key).append(": ").append(value).append("\r\n");
            }
        }
        sb.append("\r\n");

        return sb.toString();
    }

    /**
     * Only the first value is used; an absent or non-numeric value gives -1, e.g. "abc" logs a
     * crash and then returns -1.
     */
    protected long getContentLength() {
        if (headers.containsKey("Content-Length")) {
            List<String> values = headers.get("Content-Length");
            if (values.size() > 0) {
                try {
                    return Long.parseLong(values.get(0));
                } catch (NumberFormatException e) { Logger.saveCrash(e); }
            }
        }
        return -1;
    }

    protected void removeHeader(String key) {
        if (headers.containsKey(key)) headers.remove(key);
    }

    /**
     * First value of the header, or null when it is absent.
     */
    protected String getHeader(String key) {
        return headers.containsKey(key) ? headers.get(key).get(0) : null;
    }
}
