/*
 * Runs the Bound launcher and two utility mains, each in a separate JVM through the TestSupport
 * helpers, and asserts on the text that comes back. The asserts expect the first line of that text
 * to be the exit status. The tests cover help and examples, the version, mistakes with status 1,
 * logging to the console and log files, and the EncodeOutputStream and Logging mains.
 */
package cm.bound;

import static cm.bound.TestSupport.*;
import static org.junit.Assert.*;

import cm.utils.L10N;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * The jobs of the command line itself, each run in its own JVM as a user starts it.
 */
public class CommandLineTest {
    private static final String BOUND = "cm.bound.Bound";

    @Test
    public void helpShowsUsageAndAsksForTheExamples() throws Exception {
        // Answering "y" after the usage makes the examples print too; the run below with empty
        // input shows they are left out otherwise.
        String out = run("y\n", BOUND, "-h");
        assertTrue(out, out.startsWith("0\n"));
        assertTrue(out, out.contains("-syslog,--system-log <FILE>"));
        assertTrue(out, out.contains("-igauth,--client-ignore-server-authentication"));
        assertTrue(out, out.contains("Bound version 1.0"));
        assertTrue(out, out.contains("9000:localhost:9001/gzip 9001/gzip:localhost:7000"));

        out = run("", BOUND, "--help");
        assertTrue(out, out.startsWith("0\n"));
        assertFalse(out, out.contains("9001/gzip:localhost:7000"));

        // standard input closed, not only empty
        List cmd = command(BOUND, "-h");
        // sh -c 'exec "$@" <&-' runs the command with standard input closed; the trailing "sh"
        // fills $0 so the command words start at $1.
        cmd.addAll(0, Arrays.asList("sh", "-c", "exec \"$@\" <&-", "sh"));
        // Only the exit status is checked: help must still end with 0 when the answer can't be
        // read from a closed stream.
        assertEquals(0, new ProcessBuilder(cmd).redirectOutput(Redirect.DISCARD).start().waitFor());
    }

    @Test
    public void messagesComeFromTheBundleOfTheGivenLocale() {
        // Looks up "language" in this test class's bundle for the Japanese locale and expects the
        // Japanese bundle's value.
        assertEquals("ja", new L10N("cm.bound.CommandLineTest", Locale.JAPANESE).getString("language"));
    }

    @Test
    public void exampleShowsFiveExamples() throws Exception {
        String out = run("", BOUND, "--example");
        assertTrue(out, out.startsWith("0\n"));
        // Splitting on the jar path gives one more piece than there are matches, hence the minus
        // one.
        assertEquals(5, out.split("target/bound.jar").length - 1);
    }

    @Test
    public void versionPrintsMajorDotMinor() throws Exception {
        // An exact match: status 0, then only the version.
        assertEquals("0\n1.0\n", run("", BOUND, "-v"));
    }

    @Test
    public void mistakesGiveTheirMessageAndStatusOne() throws Exception {
        // Each row holds the expected message fragment first, then the arguments that should
        // produce it.
        String[][] cases = {
            { "No arguments" },
            { "Not a LISTENPORT", "8080:localhost" },
            { "Unknown option", "-x", "8080:localhost:7000" },
            { "missing its value", "8080:localhost:7000", "-Q" },
            { "Not a proxy HOSTNAME:PORT", "8080:localhost:7000", "-P", "127.0.0.1" },
            { "Unknown dump format: foo", "8080:localhost:7000/dump", "-dump", "foo" },
            { "dump log folder nodir does not exist", "8080:localhost:7000/dump", "-dumplog", "nodir" },
            { "-ss needs the option -sspass", "8080/ssl:localhost:7000", "-ss", "system.log" },
            { "key store nofile does not exist", "8080/ssl:localhost:7000", "-ss", "nofile", "-sspass", "x" },
            { "outbound /http needs the option -o or -O", "8080:localhost:7000/http" },
            { "inbound /http needs the option -i or -I", "8080/http:localhost:7000" },
        };
        // Gives the -ss row an existing key store file, so its message concerns the missing
        // -sspass alone.
        new File(DIR, "system.log").createNewFile();
        for (int i = 0; i < cases.length; i++) {
            // Drops the message column to leave only the arguments.
            String[] args = new String[cases[i].length - 1];
            System.arraycopy(cases[i], 1, args, 0, args.length);
            String out = run("", BOUND, args);
            assertTrue(out, out.startsWith("1\n"));
            assertTrue(out, out.contains(cases[i][0]));
        }
    }

    @Test
    public void startLogsToTheConsoleAndTheLogFiles() throws Exception {
        File dir = Files.createTempDirectory("start").toFile();
        int echo = echoServer();
        int port = freePort();
        // -syslog S and -aclog A name log files inside dir, as the reads below show; -verbose
        // turns on the DEBUG lines checked at the end.
        Process p = bound(dir, BOUND, "-syslog", "S", "-aclog", "A", "-verbose",
                port + ":localhost:" + echo);
        try {
            File sys = new File(dir, "S");
            File access = new File(dir, "A");
            // Waits until the system log shows the port-to-target line before any connection is
            // tried.
            assertTrue(waitFor(sys, "---> " + port + " ---> localhost:" + echo));
            String s = Files.readString(sys.toPath());
            assertTrue(s, s.contains("Bound version 1.0"));
            assertTrue(s, s.contains("Copyright"));
            assertTrue(s, s.contains("Started the outbound worker threads"));
            assertTrue(s, s.contains("Started the inbound worker threads"));
            // A round trip through the relay to the echo server produces the access log entries
            // checked next.
            assertArrayEquals("hi".getBytes(), roundTrip(port, "hi".getBytes()));
            assertTrue(waitFor(access, "Closed the connection"));
            String a = Files.readString(access.toPath());
            assertTrue(a, a.contains("Accepted a connection from"));
            assertTrue(a, a.contains("Opened a connection to localhost:" + echo));
        } finally {
            // destroy in finally stops the relay even when an assert fails.
            p.destroy();
        }
        // The console file is read only after the process has ended.
        p.waitFor();
        String console = Files.readString(new File(dir, "console").toPath());
        assertTrue(console, console.contains("Listening:"));
        assertTrue(console, console.contains("DEBUG : channel thread #0 started up"));

        // without -verbose, -syslog and -aclog: default files and no debug lines
        port = freePort();
        // Same directory: without -syslog and -aclog, the logs go to system.log and access.log
        // there.
        p = bound(dir, BOUND, port + ":localhost:" + echo);
        try {
            // Opening and closing a connection is enough for a full access log entry.
            connect(port).close();
            assertTrue(waitFor(new File(dir, "access.log"), "Closed the connection"));
            assertTrue(waitFor(new File(dir, "system.log"), "Listening:"));
        } finally {
            p.destroy();
        }
        p.waitFor();
        console = Files.readString(new File(dir, "console").toPath());
        assertTrue(console, console.contains("Listening:"));
        assertFalse(console, console.contains("DEBUG"));
    }

    @Test
    public void encodeOutputStreamMain() throws Exception {
        String main = "cm.utils.EncodeOutputStream";
        // Status 0, then the BASE64 encoding of the argument text.
        assertEquals("0\naGVsbG8=", run("", main, "BASE64", "hello"));

        File f = new File(DIR, "hex.bin");
        Files.write(f.toPath(), "0123456789abcdefXY".getBytes());
        String out = run("", main, "HEX", "-file", f.getPath());
        // HEX prints 16 bytes per row: the offset, the bytes in hex, then the same bytes as text;
        // the 18-byte file leaves 2 bytes for row 0010.
        assertTrue(out, out.startsWith("0\n0000: 30 31 32 33 34 35 36 37 38 39 61 62 63 64 65 66  0123456789abcdef"));
        assertTrue(out, out.contains("0010: 58 59 "));

        // An unknown method name is refused with status 1 and its message.
        assertEquals("1\nNon supported method: ROT13\n", run("", main, "ROT13", "x"));
        // With no text to encode, the usage is printed.
        assertTrue(run("", main, "BASE64").contains("usage   : EncodeOutputStream"));
    }

    @Test
    public void loggingMainPrintsInfoAndAbove() throws Exception {
        // The Logging main logs one message at each level; debug is below the INFO threshold, so
        // it must be absent.
        String out = run("", "cm.utils.Logging");
        assertTrue(out, out.contains("INFO  : info"));
        assertTrue(out, out.contains("WARN  : warn"));
        assertTrue(out, out.contains("ERROR : error"));
        assertTrue(out, out.contains("FATAL : fatal"));
        assertFalse(out, out.contains("debug"));
    }
}
