/*
 * Drives Bound relays started in this JVM through TestSupport, checking what a client sees on its
 * socket and what the relays write to the system and access logs. Each test starts fresh relays on
 * free ports in front of an echo server, so a relay that passes bytes through returns them
 * unchanged, and a closed connection shows as a read of -1. Rejections are kept in a static
 * counter on Server that every relay in the JVM shares, so tests read it before acting and then
 * wait for an exact new total.
 */
package cm.bound;

import static cm.bound.TestSupport.*;
import static org.junit.Assert.*;

import cm.bound.configuration.options.Option;
import cm.security.FileKey;
import cm.security.SSLUtil;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

/**
 * The relay jobs: connection handlers, allow-list, queue and threads, SSL and the proxy tunnel.
 */
public class RelayTest {

    /**
     * All five clients connect before any of them writes, so the relay must hold five live pairs
     * at once; each writes "client i", eight bytes while i is below 10, and reads eight back.
     */
    @Test
    public void plainRelayServesEachClientAndClosesBothEnds() throws Exception {
        int echo = echoServer();
        int port = freePort();
        relay(port + ":localhost:" + echo);
        Socket[] clients = new Socket[5];
        for (int i = 0; i < clients.length; i++) {
            clients[i] = connect(port);
        }
        for (int i = 0; i < clients.length; i++) {
            clients[i].getOutputStream().write(("client " + i).getBytes());
        }
        for (int i = 0; i < clients.length; i++) {
            assertEquals("client " + i, new String(read(clients[i].getInputStream(), 8)));
            clients[i].close();
        }
        // 1 << 20 is 1,048,576 random bytes; roundTrip writes them from a daemon thread while this
        // thread reads, so neither side stalls on full socket buffers.
        byte[] data = new byte[1 << 20];
        new Random().nextBytes(data);
        assertArrayEquals(data, roundTrip(port, data));

        // A bare ServerSocket as the target lets the test close either end itself and check that
        // the relay carries the close to the other side.
        ServerSocket target = new ServerSocket(0);
        port = freePort();
        relay(port + ":localhost:" + target.getLocalPort());
        Socket client = connect(port);
        // The target accepts and closes at once, so the relay must then close the client, whose
        // read ends with -1.
        target.accept().close();
        assertEquals(-1, client.getInputStream().read());
        client = connect(port);
        Socket server = target.accept();
        // The timeout makes a relay that never passes on the close fail after ten seconds instead
        // of hanging.
        server.setSoTimeout(10000);
        client.close();
        assertEquals(-1, server.getInputStream().read());

        // The access log is written while the relay works, so the test first waits for the close
        // line of the last client, then reads the file once for the earlier lines of that same
        // connection.
        assertTrue(waitFor(ACCESS_LOG, "Closed the connection from Socket[addr=/127.0.0.1,port="
                + client.getLocalPort()));
        String log = Files.readString(ACCESS_LOG.toPath());
        assertTrue(log.contains("Accepted a connection from Socket[addr=/127.0.0.1,port="
                + client.getLocalPort()));
        assertTrue(log.contains("Opened a connection to localhost:" + target.getLocalPort()));
    }

    /**
     * Runs Bound in its own JVM with two relay groups on one command line, and destroys it in
     * finally so the process never outlives the test.
     */
    @Test
    public void twoRelaysInOneCommand() throws Exception {
        int echo = echoServer();
        int port1 = freePort();
        int port2 = freePort();
        Process p = bound(Files.createTempDirectory("two").toFile(), "cm.bound.Bound",
                port1 + ":localhost:" + echo, port2 + ":localhost:" + echo);
        try {
            assertEquals("one", new String(roundTrip(port1, "one".getBytes())));
            assertEquals("two", new String(roundTrip(port2, "two".getBytes())));
        } finally {
            p.destroy();
        }
    }

    @Test
    public void allowListAndRefusedForwardHost() throws Exception {
        int echo = echoServer();
        int allowed = freePort();
        relay(allowed + ":localhost:" + echo, "-a", "127.0.0.2", "localhost");
        assertEquals("in", new String(roundTrip(allowed, "in".getBytes())));

        int denied = freePort();
        relay(denied + ":localhost:" + echo, "-a", "127.0.0.2");
        long rejects = Server.getRejectCount();
        for (int i = 1; i <= 2; i++) {
            try (Socket s = connect(denied)) {
                assertEquals(-1, s.getInputStream().read());
            }
            // Waiting for the exact count after each client checks that each denial adds exactly
            // one.
            waitForRejects(rejects + i);
        }
        assertTrue(waitFor(ACCESS_LOG, "The address 127.0.0.1 is not allowed."));

        // freePort closes its socket, so nothing listens on this port and the relay's own
        // connection to it is refused.
        int refused = freePort();
        int port = freePort();
        relay(port + ":localhost:" + refused);
        for (int i = 0; i < 2; i++) {
            try (Socket s = connect(port)) {
                assertEquals(-1, s.getInputStream().read());
            }
        }
        assertTrue(waitFor(SYS_LOG, "The relay on port " + port + " got an error."));
        // The total stays two above the start: a refused forward connection is logged as a relay
        // error but not counted as a rejection.
        assertEquals(rejects + 2, Server.getRejectCount());
    }

    @Test
    public void queueAndThreadOptionsReachTheRequestQueue() throws Exception {
        int echo = echoServer();
        int port = freePort();
        // With every limit at one, one connection can be worked on, one can wait and a third is
        // turned away.
        relay(port + ":localhost:" + echo, "-iT", "1", "-T", "1", "-Q", "1", "-gT", "1");
        assertTrue(waitFor(SYS_LOG, "queue length 1, initial threads 1, maximum threads 1, "
                + "threads added at a time 1."));
        // first takes the only worker, and its echoed byte shows that a worker is on it.
        Socket first = connect(port);
        first.getOutputStream().write('a');
        assertEquals('a', first.getInputStream().read());
        // queued can only wait in the one-slot queue, so its 'b' is not echoed yet.
        Socket queued = connect(port);
        queued.getOutputStream().write('b');
        // The pause lets the relay put queued into the queue before the next connection arrives;
        // without it the third client could take the queue slot.
        Thread.sleep(300);
        long rejects = Server.getRejectCount();
        try (Socket s = connect(port)) {
            assertEquals(-1, s.getInputStream().read());
        }
        waitForRejects(rejects + 1);
        // Closing first frees the worker, which then takes queued and echoes its waiting byte.
        first.close();
        assertEquals('b', queued.getInputStream().read());
        queued.close();
        assertEquals("again", new String(roundTrip(port, "again".getBytes())));

        port = freePort();
        // With two initial threads and three added at a time, the third open connection finds both
        // busy and the pool grows from 2 to 5, which the log line below checks.
        relay(port + ":localhost:" + echo, "-iT", "2", "-gT", "3");
        Socket[] open = new Socket[3];
        for (int i = 0; i < open.length; i++) {
            open[i] = connect(port);
            open[i].getOutputStream().write('x');
            assertEquals('x', open[i].getInputStream().read());
        }
        assertTrue(waitFor(SYS_LOG, "Increased the worker threads: 2 of 2 were busy, now there are 5."));
        for (int i = 0; i < open.length; i++) {
            open[i].close();
        }
    }

    /**
     * Generates a fresh RSA key pair for CN=localhost into a PKCS12 store in DIR with the JDK's
     * keytool, and fails the test unless keytool exits with 0.
     */
    private static File keyStore(String name) throws Exception {
        File f = new File(DIR, name + ".p12");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", f.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "30").inheritIO().start();
        assertEquals(0, p.waitFor());
        return f;
    }

    private static SSLContext context(File store, boolean trustAll) throws Exception {
        // A null store gives a null FileKey; otherwise the same password is passed for the store
        // and for its key.
        FileKey key = store == null ? null
                : new FileKey("PKCS12", store, "secret".toCharArray(), "secret".toCharArray());
        return SSLUtil.getSSLContext(key, trustAll);
    }

    /** A round trip as an SSL client; null when the relay refuses it. */
    private static String sslRoundTrip(int port, SSLContext ctx, String text) throws Exception {
        // The plain socket comes from connect, with its retries and timeout, and the SSL socket is
        // layered on it with autoClose, so closing it closes both; a failed handshake or read
        // surfaces as an IOException and becomes null.
        try (Socket plain = connect(port);
             SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(plain, "localhost", port, true)) {
            s.getOutputStream().write(text.getBytes());
            InputStream in = s.getInputStream();
            return new String(read(in, text.length()));
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    public void inboundSsl() throws Exception {
        int echo = echoServer();
        File store = keyStore("inbound");
        int builtIn = freePort();
        // With no key store option the relay serves a certificate of its own, which the trust-all
        // client accepts.
        relay(builtIn + "/ssl:localhost:" + echo);
        assertEquals("built-in", sslRoundTrip(builtIn, context(null, true), "built-in"));

        int fromFile = freePort();
        relay(fromFile + "/ssl:localhost:" + echo, "-ss", store.getPath(), "-sspass", "secret");
        assertEquals("from file", sslRoundTrip(fromFile, context(store, false), "from file"));
        // A client built from the generated store without trusting all fails against the relay's
        // built-in certificate, so the helper returns null.
        assertNull(sslRoundTrip(builtIn, context(store, false), "not trusted"));

        int needAuth = freePort();
        relay(needAuth + "/ssl:localhost:" + echo, "-ss", store.getPath(), "-sspass", "secret",
                "-needauth");
        // With -needauth the relay refuses a client that has no key of its own and accepts one
        // that presents the store's key.
        assertNull(sslRoundTrip(needAuth, context(null, true), "no certificate"));
        assertEquals("certificate", sslRoundTrip(needAuth, context(store, true), "certificate"));

        // a key store path that can't be read stops the relay, not only each handshake
        int folder = freePort();
        // Server is started directly because relay waits for the listening log line and would
        // throw for a relay that never listens; DIR is a folder, not a key store.
        Option op = new Option();
        op.setup(new String[] { folder + "/ssl:localhost:" + echo, "-ss", DIR.getPath(), "-sspass", "secret" });
        new Server(op).start();
        assertTrue(waitFor(SYS_LOG, "The relay on port " + folder + " got an error."));
    }

    @Test
    public void outboundSsl() throws Exception {
        int echo = echoServer();
        File store = keyStore("server");
        File other = keyStore("other");
        int sslServer = freePort();
        // An inbound SSL relay with the generated store sits in front of the echo server as the
        // SSL target for the relays below.
        relay(sslServer + "/ssl:localhost:" + echo, "-ss", store.getPath(), "-sspass", "secret");

        int ignoreAuth = freePort();
        // /ssl on the target side makes the relay speak SSL to it; here it connects with -igauth
        // and no trust store given.
        relay(ignoreAuth + ":localhost:" + sslServer + "/ssl", "-igauth");
        assertEquals("igauth", new String(roundTrip(ignoreAuth, "igauth".getBytes())));

        int trusted = freePort();
        // -cs with the same store the SSL relay uses succeeds; the next relay uses a different
        // generated store, so its handshake fails and each client gets only an end of stream.
        relay(trusted + ":localhost:" + sslServer + "/ssl", "-cs", store.getPath(), "-cspass", "secret");
        assertEquals("trusted", new String(roundTrip(trusted, "trusted".getBytes())));

        int untrusted = freePort();
        relay(untrusted + ":localhost:" + sslServer + "/ssl", "-cs", other.getPath(), "-cspass", "secret");
        for (int i = 0; i < 2; i++) {
            try (Socket s = connect(untrusted)) {
                assertEquals(-1, s.getInputStream().read());
            }
        }
        assertTrue(waitFor(SYS_LOG, "The relay on port " + untrusted + " got an error."));
    }

    /** A CONNECT proxy that answers with the status and then echoes through the tunnel. */
    private static int proxy(final String status, final StringBuffer heads) throws Exception {
        final ServerSocket ss = new ServerSocket(0);
        daemon(() -> {
            while (true) {
                Socket s = ss.accept();
                InputStream in = s.getInputStream();
                byte[] line;
                // Lines keep their CRLF, so the loop stops at the first line of two bytes or
                // fewer, the empty line ending the request.
                do {
                    line = cm.utils.StreamUtil.readLine(in);
                    heads.append(new String(line));
                } while (line.length > 2);
                s.getOutputStream().write(("HTTP/1.0 " + status + "\r\n\r\n").getBytes());
                // After the status the socket echoes until the relay closes its side, and only
                // then is <closed> appended, which the tunnel test waits for.
                in.transferTo(s.getOutputStream());
                s.close();
                heads.append("<closed>");
            }
        });
        return ss.getLocalPort();
    }

    @Test
    public void proxyTunnel() throws Exception {
        // StringBuffer because the proxy thread appends while this thread reads.
        StringBuffer heads = new StringBuffer();
        int port = freePort();
        // target.invalid is only named in the CONNECT line; the proxy itself echoes, so the round
        // trip works without the target ever being reached.
        relay(port + ":target.invalid:80", "-P", "127.0.0.1:" + proxy("200 Connection established", heads),
                "-A", "user:pass");
        assertEquals("tunnel", new String(roundTrip(port, "tunnel".getBytes())));
        // With -A the CONNECT request carries a Basic Proxy-Authorization header from the given
        // credentials, followed by the empty line.
        assertTrue(heads.toString().startsWith("CONNECT target.invalid:80 HTTP/1.0\r\n"
                + "Proxy-Authorization: Basic dXNlcjpwYXNz\r\n\r\n"));

        port = freePort();
        heads = new StringBuffer();
        relay(port + ":target.invalid:80", "-P", "127.0.0.1:" + proxy("407 Proxy Authentication Required",
                heads));
        // A 407 answer makes the relay turn the client away, which counts as a rejection and is
        // logged with the status line.
        long rejects = Server.getRejectCount();
        try (Socket s = connect(port)) {
            assertEquals(-1, s.getInputStream().read());
        }
        waitForRejects(rejects + 1);
        assertTrue(waitFor(ACCESS_LOG, "The proxy refused the tunnel: HTTP/1.0 407"));
        // the relay closed its connection to the proxy
        for (int i = 0; i < 100 && !heads.toString().endsWith("<closed>"); i++) {
            Thread.sleep(50);
        }
        // Without -A the request has no authorization header, and nothing follows it before the
        // close.
        assertEquals("CONNECT target.invalid:80 HTTP/1.0\r\n\r\n<closed>", heads.toString());
    }
}
