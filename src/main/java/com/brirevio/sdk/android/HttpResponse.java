/*
 * Parses an HTTP response head from a stream line by line, copying every byte it consumes to a
 * loopback stream so the head still reaches the other side. parseResponse reads the status line
 * and splits it into code and reason phrase. It then reads header lines until an empty one,
 * handing each to the inherited parseHeader. toString rebuilds a head from the stored fields, and
 * getStatusCode turns the stored code text into a number.
 */
package com.brirevio.sdk.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsed response head. It reuses HttpRequest's header map and helpers, so requestLine is null
 * here.
 */
class HttpResponse extends HttpRequest {
    private String reasonPhrase;
    private String statusCode;

    private HttpResponse(String statusCode, Map<String, List<String>> headers, String reasonPhrase) {
        super(headers);
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Copies every byte read to loopback, including CR and the final LF, so the head is forwarded
     * unchanged while it is parsed. Stops at end of stream, a NUL byte, or once more than 8192
     * chars are collected.
     */
    protected static String readResponseLine(InputStream in, OutputStream loopback) {
        StringBuilder sb = new StringBuilder(512);
        char c = 0;
        int read;
        try {
            // read() > 0 ends the line on end of stream (-1) and on a NUL byte alike; an
            // IOException is logged and the partial line is returned.
            while ((read = in.read()) > 0) {
                c = (char) read;
                if (c == '\n') break;
                loopback.write(c);
                if (c != '\r') sb.append(c);
                // The loop stops at 8193 chars without consuming the rest, so the remainder of an
                // overlong line is read as the next line.
                if (sb.length() > 8192) break;
            }
            // The LF is forwarded only when it ended the line, not when the loop stopped for
            // length or end of stream.
            if (c == '\n') loopback.write(c);
        } catch (IOException e) { Logger.saveCrash(e); }
        return sb.toString();
    }

    protected static HttpResponse parseResponse(final InputStream in, final OutputStream loopback) throws IOException {
        String responseLine = readResponseLine(in, loopback);

        if (responseLine == null
                || responseLine.length() <= 0) {
            // An empty line here means nothing could be read, or the head began with a bare line
            // break; either way there is no response.
            return null;
        }

        // "HTTP/1.1 404 Not Found" gives code "404" and phrase "Not Found". A status line with no
        // reason phrase returns null.
        String[] words = responseLine.split("\\s");
        // The split is on single whitespace chars, so "HTTP/1.1  200 OK" with two spaces gives an
        // empty words[1]. "HTTP/1.1 200  OK" gives words ["HTTP/1.1","200","","OK"] and the phrase
        // " OK".
        if (words.length < 3) {
            return null;
        }

        String statusPhrase = words[2];
        for (int i = 3; i < words.length; i++) {
            statusPhrase += ' ' + words[i];
        }
        Map<String, List<String>> headers = new HashMap<>();
        // The loop stops at the empty line ending the head, or at end of stream; the body is left
        // unread in the stream.
        for (; ; ) {
            String header = readResponseLine(in, loopback);
            if (header != null && header.length() > 0) {
                parseHeader(headers, header);
            } else {
                break;
            }
        }
        // The code is kept as text; getStatusCode converts it when asked.
        return new HttpResponse(words[1], headers, statusPhrase);
    }

    /**
     * Returns 0 when the code is not a number.
     */
    protected int getStatusCode() {
        int ret = 0;
        try {
            // Text such as "abc" throws NumberFormatException, which is logged, and the result
            // stays 0.
            ret = Integer.parseInt(statusCode);
        } catch (Exception e) { Logger.saveCrash(e); }
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);
        // The version is always written as HTTP/1.1, whatever the server sent.
        sb.append("HTTP/1.1").append(' ').append(statusCode).append(' ').append(reasonPhrase).append("\r\n");
        for (String key : headers.keySet()) {
            sb.append(key).append(": ");
            // Several values of one header are joined with no separator, so values "a" and "b"
            // come out as "ab".
            for (String value : headers.get(key)) {
                sb.append(value);
            }
            sb.append("\r\n");
        }
        sb.append("\r\n");

        return sb.toString();
    }
}
