/*
 * Checks HttpRequest's parsing of request heads from a stream or a byte buffer, where the target
 * host and port come from an absolute URL, the Host header or a CONNECT authority. It also checks
 * that router-encoded URLs are decoded and rewritten, that body offsets are right after long heads
 * and that header names match in any case. For HttpResponse it checks parsing of a status line and
 * headers while the raw head is copied out. A malformed first line gives null instead of an
 * exception.
 */
package com.brirevio.sdk.android;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpParsingTest {
    static HttpRequest request(String head) throws Exception {
        // Wraps the text's bytes in a stream for parseRequestStream, and every case ends its head
        // with a blank line.
        return HttpRequest.parseRequestStream(new ByteArrayInputStream(head.getBytes()), 1);
    }

    @Test
    public void requestTargetsFromAbsoluteUrlHostHeaderAndConnect() throws Exception {
        HttpRequest absolute = request("GET http://a.example/x HTTP/1.1\r\nHost: a.example\r\n\r\n");
        assertEquals(Enums.RequestCommand.GET, absolute.command);
        assertEquals(Enums.Protocol.HTTP, absolute.protocol);
        assertEquals("a.example", absolute.host);
        // The absolute URL names no port, so the http scheme's 80 is used.
        assertEquals(80, absolute.port);

        // The Host header's "host:port" is split into both fields, and Content-Length is read as a
        // number.
        HttpRequest hosted = request("POST /form HTTP/1.1\r\nHost: b.example:8080\r\nContent-Length: 12\r\n\r\n");
        assertEquals("b.example", hosted.host);
        assertEquals(8080, hosted.port);
        assertEquals(12, hosted.getContentLength());
        // The Host is not the router's address, so the request is not marked as proxied.
        assertFalse(hosted.isProxied);

        HttpRequest tunnel = request("CONNECT c.example:443 HTTP/1.1\r\n\r\n");
        assertEquals(Enums.RequestCommand.CONNECT, tunnel.command);
        assertEquals("c.example", tunnel.host);
        assertEquals(443, tunnel.port);

        // "https" does not parse as a number, so the port falls back to 80 rather than failing.
        assertEquals("a bad port falls back to 80", 80, request("CONNECT d.example:https HTTP/1.1\r\n\r\n").port);
        // A line without three parts gives null. On the next line, a doubled space makes an empty
        // part, which also gives null.
        assertNull(request("GARBAGE\r\n\r\n"));
        assertNull(request("GET  /two-spaces HTTP/1.1\r\n\r\n"));
    }

    @Test
    public void routerEncodedUrlIsDecodedAndItsHostRewritten() throws Exception {
        String target = "https://media.example/v.mp4";
        // This is the form a media URL is rewritten into: the whole target percent-encoded as the
        // path, sent to the router's own address on port 8000.
        HttpRequest media = request("GET /" + URLEncoder.encode(target, "UTF-8") + " HTTP/1.1\r\nHost: "
                + RouterService.getRouterAddress() + ":8000\r\nConnection: keep-alive\r\n\r\n");
        assertTrue(media.isProxied);
        // After decoding, the request line holds the plain https URL. The scheme sets HTTPS and
        // 443, Host becomes "media.example:443", and the Connection header is dropped.
        assertEquals(target, media.requestLine[1]);
        assertEquals(Enums.Protocol.HTTPS, media.protocol);
        assertEquals(443, media.port);
        assertEquals("media.example:443", media.getHeader("Host"));
        assertNull(media.getHeader("Connection"));
    }

    @Test
    public void requestBytesGiveTheBodyOffset() throws Exception {
        byte[] bytes = "POST /p HTTP/1.1\r\nHost: e.example\r\n\r\nBODY".getBytes();
        HttpRequest request = HttpRequest.parseRequestBytes(bytes, bytes.length);
        // bodyOffset points just past the blank line that ends the head, so the four bytes there
        // are "BODY".
        assertEquals("BODY", new String(bytes, request.bodyOffset, 4));
        request.setHeader("Proxy-Authorization", "token");
        // A header added with setHeader is written out by toString after the unchanged request
        // line.
        assertTrue(request.toString().startsWith("POST /p HTTP/1.1\r\n"));
        assertTrue(request.toString().contains("Proxy-Authorization: token\r\n"));

        // A 2100-character cookie pushes the head past 2048 bytes, and Content-Length after it
        // must still be found, with bodyOffset equal to the whole head's length.
        String head = "POST /p HTTP/1.1\r\nCookie: " + "c".repeat(2100) + "\r\nContent-Length: 4\r\n\r\n";
        bytes = (head + "BODY").getBytes();
        request = HttpRequest.parseRequestBytes(bytes, bytes.length);
        assertEquals("a header past 2048 bytes", 4, request.getContentLength());
        assertEquals(head.length(), request.bodyOffset);
    }

    @Test
    public void headerNamesMatchInAnyCase() throws Exception {
        // Lower-case "host" and "content-length" resolve the same as their capitalised forms.
        HttpRequest lower = request("POST /form HTTP/1.1\r\nhost: b.example:8080\r\ncontent-length: 12\r\n\r\n");
        assertEquals("b.example", lower.host);
        assertEquals(8080, lower.port);
        assertEquals(12, lower.getContentLength());
    }

    @Test
    public void responseHeadIsParsedAndCopiedUnchanged() throws Exception {
        String head = "HTTP/1.1 404 Not Found\r\nContent-Length: 5\r\nTransfer-Encoding: chunked\r\n\r\n";
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        HttpResponse response = HttpResponse.parseResponse(new ByteArrayInputStream((head + "body!").getBytes()), copy);
        assertEquals(404, response.getStatusCode());
        assertEquals(5, response.getContentLength());
        assertEquals("chunked", response.getHeader("Transfer-Encoding"));
        // Only the head is copied to the second stream, byte for byte; the body stays unread.
        assertEquals(head, copy.toString());
        assertTrue(response.toString().startsWith("HTTP/1.1 404 Not Found\r\n"));

        // A status line with no reason phrase gives null, as does an empty stream.
        assertNull("no reason phrase", HttpResponse.parseResponse(new ByteArrayInputStream("HTTP/1.1 200\r\n\r\n".getBytes()), new ByteArrayOutputStream()));
        assertNull(HttpResponse.parseResponse(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream()));
    }
}
