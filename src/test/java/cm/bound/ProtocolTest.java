/*
 * Tests the relay's stream jobs end to end. HTTP header rewriting is checked in both directions
 * against a local server that sends each request back as its response body. GZIP packing is
 * checked between two chained relays, with a dump relay between them to capture the packed bytes.
 * The dump tests cover the three formats and the per-connection file names. Two tests drive
 * HttpOutputStream and the GZIP pack streams directly to pin down their edge cases.
 */
package cm.bound;

import static cm.bound.TestSupport.*;
import static org.junit.Assert.*;

import cm.utils.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * The stream protocol jobs: HTTP header rewriting, GZIP packing and DUMP logs.
 */
public class ProtocolTest {

    /** Reads one HTTP message: its head, then Content-Length bytes of body. */
    static String readMessage(InputStream in) throws Exception {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        int length = 0;
        byte[] line;
        do {
            line = StreamUtil.readLine(in);
            msg.write(line);
            String s = new String(line);
            if (s.toLowerCase().startsWith("content-length:")) {
                // 15 is the length of "content-length:", so the rest of the line is the number.
                length = Integer.parseInt(s.substring(15).trim());
            }
        } while (line.length > 2);
        // Reads the body by its declared length, or zero bytes without Content-Length.
        msg.write(read(in, length));
        return msg.toString();
    }

    /** An HTTP server that answers each request with the request it got as the body. */
    static int httpServer() throws Exception {
        final ServerSocket ss = new ServerSocket(0);
        daemon(() -> {
            while (true) {
                final Socket s = ss.accept();
                // Each accepted socket gets its own loop, answering request after request on one
                // connection.
                daemon(() -> {
                    while (true) {
                        byte[] got = readMessage(s.getInputStream()).getBytes();
                        OutputStream out = s.getOutputStream();
                        // The body is the whole request, head included, so the tests can see
                        // exactly what the relay sent.
                        out.write(("HTTP/1.1 200 OK\r\nServer: test\r\nContent-Length: " + got.length
                                + "\r\n\r\n").getBytes());
                        out.write(got);
                    }
                });
            }
        });
        return ss.getLocalPort();
    }

    @Test
    public void httpOutboundRewritesEachRequest() throws Exception {
        int port = freePort();
        // -o adds a header to each outbound request, and -O drops the named one, matched without
        // regard to case against User-Agent.
        relay(port + ":localhost:" + httpServer() + "/http", "-o", "X-Relay: on", "-O", "user-agent");
        try (Socket s = connect(port)) {
            OutputStream out = s.getOutputStream();
            // The request is cut inside the User-Agent name, with a pause, so the relay has to
            // hold a partial header line until the rest arrives.
            out.write("GET /a HTTP/1.1\r\nHost: x\r\nUser-Ag".getBytes());
            out.flush();
            Thread.sleep(200);
            // This write finishes the first request and carries a whole POST with a 5-byte body,
            // so two messages arrive in one write.
            out.write("ent: t\r\n\r\nPOST /b HTTP/1.1\r\nHost: x\r\nContent-Length: 5\r\n\r\nk=v&x".getBytes());
            InputStream in = s.getInputStream();
            // endsWith skips the response head; the body is the request as the server got it, with
            // User-Agent gone and X-Relay added just before the blank line.
            assertTrue(readMessage(in).endsWith("\r\n\r\nGET /a HTTP/1.1\r\nHost: x\r\nX-Relay: on\r\n\r\n"));
            // Content-Length 5 makes exactly k=v&x pass as the body, with no header added inside
            // it.
            assertTrue(readMessage(in).endsWith("\r\n\r\nPOST /b HTTP/1.1\r\nHost: x\r\nContent-Length: 5\r\n"
                    + "X-Relay: on\r\n\r\nk=v&x"));
        }
    }

    @Test
    public void httpInboundRewritesEachResponse() throws Exception {
        int port = freePort();
        // Inbound rewriting acts on the responses coming back: Server is dropped and X-Served is
        // added.
        relay(port + "/http:localhost:" + httpServer(), "-i", "X-Served: relay", "-I", "Server");
        try (Socket s = connect(port)) {
            String request = "GET / HTTP/1.1\r\nHost: x\r\n\r\n";
            s.getOutputStream().write(request.getBytes());
            // 27 is the request's length: 16 bytes for the request line, 9 for the Host line and 2
            // for the blank line.
            assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 27\r\nX-Served: relay\r\n\r\n" + request,
                    readMessage(s.getInputStream()));
        }
    }

    @Test
    public void httpBodiesWithoutLengthPassToTheEnd() throws Exception {
        try (ServerSocket ss = new ServerSocket(0);
             Socket from = new Socket("127.0.0.1", ss.getLocalPort());
             Socket to = ss.accept()) {
            // Drives HttpOutputStream directly over a local socket pair, so its output bytes can
            // be compared exactly.
            OutputStream out = new cm.io.HttpOutputStream(from, new String[] { "A: 1" }, null);
            // The chunked response switches to PASS, so the next response head is not rewritten
            // and "A: 1" appears only once.
            String chunked = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                    + "3\r\nabc\r\n0\r\n\r\nHTTP/1.1 200 OK\r\n\r\n";
            out.write(chunked.getBytes());
            // close ends the sending side, so readAllBytes on the other socket reaches end of
            // stream.
            out.close();
            assertEquals(chunked.replace("chunked\r\n\r\n", "chunked\r\nA: 1\r\n\r\n"),
                    new String(to.getInputStream().readAllBytes()));
        }
        try (ServerSocket ss = new ServerSocket(0);
             Socket from = new Socket("127.0.0.1", ss.getLocalPort());
             Socket to = ss.accept()) {
            OutputStream out = new cm.io.HttpOutputStream(from, null, new String[] { "B" });
            // After a response head without Content-Length everything passes unchanged: B: x in
            // the head is dropped, but the later B: y is body and stays.
            out.write("HTTP/1.0 200 OK\r\nB: x\r\n\r\nbody\r\nB: y\r\n\r\n".getBytes());
            out.close();
            assertEquals("HTTP/1.0 200 OK\r\n\r\nbody\r\nB: y\r\n\r\n",
                    new String(to.getInputStream().readAllBytes()));
        }
    }

    @Test
    public void gzipBetweenTwoRelays() throws Exception {
        File dumps = Files.createTempDirectory("gzip").toFile();
        int back = freePort();
        int middle = freePort();
        int front = freePort();
        // Front packs toward middle, middle dumps what it forwards to back, and back unpacks
        // before the echo server.
        relay(back + "/gzip:localhost:" + echoServer());
        relay(middle + ":localhost:" + back + "/dump", "-dumplog", dumps.getPath());
        relay(front + ":localhost:" + middle + "/gzip");

        byte[] text = new byte[30000];
        Arrays.fill(text, (byte) 'a');
        assertArrayEquals(text, roundTrip(front, text));
        // The dump holds what middle forwarded, which is still packed.
        byte[] packed = Files.readAllBytes(dumps.listFiles()[0].toPath());
        // 30000 identical bytes shrink below 1000 bytes, which shows the data crossed packed.
        assertTrue(packed.length < 1000);
        // Bytes 0 to 3 are the packet's length int; 0x1f and 0x8b open the GZIP data that follows.
        assertEquals(0x1f, packed[4] & 0xff);
        assertEquals(0x8b, packed[5] & 0xff);

        // 1 << 20 is 1048576 random bytes, which barely compress, so the round trip covers large
        // packed traffic.
        byte[] data = new byte[1 << 20];
        new Random().nextBytes(data);
        assertArrayEquals(data, roundTrip(front, data));
    }

    @Test
    public void gzipPacketsKeepTheirBoundaries() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OutputStream out = new cm.io.GZIPPackOutputStream(wire);
        out.write("abc".getBytes());
        out.flush();
        // The second flush has nothing buffered and writes no packet, so the wire holds two
        // packets: "abc" and "de".
        out.flush();
        out.write("de".getBytes());
        out.close();
        InputStream in = new cm.io.GZIPPackInputStream(new java.io.ByteArrayInputStream(wire.toByteArray()));
        assertEquals('a', in.read());
        // After one byte, available counts only what is left of the current packet: 2 bytes of
        // "abc".
        assertEquals(2, in.available());
        // A zero-length read returns 0 without loading a packet.
        assertEquals(0, in.read(new byte[4], 0, 0));
        byte[] buf = new byte[4];
        // A read stops at the end of the packet: 2 bytes, although the buffer holds 4.
        assertEquals(2, in.read(buf));
        assertEquals(0, in.available());
        // This read loads the second packet.
        assertEquals(2, in.read(buf));
        assertEquals("de", new String(buf, 0, 2));
        // -1 once the stream ends between packets.
        assertEquals(-1, in.read());
    }

    @Test
    public void dumpLogsEachConnection() throws Exception {
        int echo = echoServer();
        File hex = Files.createTempDirectory("hex").toFile();
        int port = freePort();
        // /dump on the target side with -dump hex writes hex rows of the bytes sent.
        relay(port + ":localhost:" + echo + "/dump", "-dump", "hex", "-dumplog", hex.getPath());
        assertEquals("hello", new String(roundTrip(port, "hello".getBytes())));
        File[] files = hex.listFiles();
        // Dumps on the target side go to files named "outbound" plus nine digits.
        assertTrue(files[0].getName().matches("outbound\\d{9}\\.log"));
        assertTrue(waitFor(files[0], "0000: 68 65 6c 6c 6f "));

        File base64 = Files.createTempDirectory("base64").toFile();
        port = freePort();
        // /dump on the listening side names the files "inbound", here in base64 format.
        relay(port + "/dump:localhost:" + echo, "-dump", "base64", "-dumplog", base64.getPath());
        assertEquals("hello", new String(roundTrip(port, "hello".getBytes())));
        files = base64.listFiles();
        assertTrue(files[0].getName().matches("inbound\\d{9}\\.log"));
        assertTrue(waitFor(files[0], "aGVsbG8="));

        File raw = Files.createTempDirectory("byte").toFile();
        port = freePort();
        // Without -dump, the bytes are written as they are.
        relay(port + ":localhost:" + echo + "/dump", "-dumplog", raw.getPath());
        assertEquals("one", new String(roundTrip(port, "one".getBytes())));
        assertEquals("two", new String(roundTrip(port, "two".getBytes())));
        files = raw.listFiles();
        // Both names have nine zero-padded digits, so sorting by name puts the lower number first.
        Arrays.sort(files);
        assertEquals(2, files.length);
        // Characters 8 to 16 are the nine digits after "outbound"; the second connection's number
        // is the first plus one, zero padded.
        int first = Integer.parseInt(files[0].getName().substring(8, 17));
        assertEquals("outbound" + String.format("%09d", first + 1) + ".log", files[1].getName());
        assertTrue(waitFor(files[0], "one"));
        assertTrue(waitFor(files[1], "two"));
    }
}
