package cm.bound;

import cm.bound.configuration.options.Option;
import cm.utils.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts relays in this JVM as Bound does (Option.setup, then a Server each), with the system and
 * access logs in files of a temporary folder, and gives the tests echo servers and sockets.
 */
public class TestSupport {
    public static final File DIR;
    public static final File SYS_LOG;
    public static final File ACCESS_LOG;

    static {
        try {
            DIR = Files.createTempDirectory("bound").toFile();
            SYS_LOG = new File(DIR, "system.log");
            ACCESS_LOG = new File(DIR, "access.log");
            Log.setSysLogger(logger("test_system_log", new FileWriter(SYS_LOG, true)));
            Log.setAccessLogger(logger("test_access_log", new FileWriter(ACCESS_LOG, true)));
            Log.setConsoleLogger(logger("test_console_log", Writer.nullWriter()));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Logging logger(String name, Writer w) {
        Logging log = new Logging(name);
        log.setLevel(Logging.INFO);
        log.addAppender(w);
        return log;
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts one relay from its group of the command line and waits until it listens. */
    public static void relay(String... args) throws Exception {
        Option op = new Option();
        op.setup(args);
        new Server(op).start();
        if (!waitFor(SYS_LOG, "> " + op.getListenPort() + " ")) {
            throw new IllegalStateException("relay not listening: " + args[0]);
        }
    }

    /** Waits until the relays have counted so many rejections. */
    public static void waitForRejects(long count) throws Exception {
        for (int i = 0; i < 100 && Server.getRejectCount() < count; i++) {
            Thread.sleep(50);
        }
        if (Server.getRejectCount() != count) {
            throw new AssertionError("rejections " + Server.getRejectCount() + ", expected " + count);
        }
    }

    /** Connects, retrying while the relay is still starting. */
    public static Socket connect(int port) throws Exception {
        for (int i = 0;; i++) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                s.setSoTimeout(10000);
                return s;
            } catch (ConnectException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** A server on a free port that sends back what each connection sends, until it closes. */
    public static int echoServer() throws IOException {
        final ServerSocket ss = new ServerSocket(0);
        daemon(() -> {
            while (true) {
                final Socket s = ss.accept();
                daemon(() -> {
                    s.getInputStream().transferTo(s.getOutputStream());
                    s.close();
                });
            }
        });
        return ss.getLocalPort();
    }

    public interface Body {
        void run() throws Exception;
    }

    public static void daemon(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception ignore) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Sends data on a new connection and reads as many bytes back. */
    public static byte[] roundTrip(int port, byte[] data) throws Exception {
        try (Socket s = connect(port)) {
            daemon(() -> s.getOutputStream().write(data));
            return read(s.getInputStream(), data.length);
        }
    }

    /** Reads n bytes, or fewer when the stream ends first. */
    public static byte[] read(InputStream in, int n) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while (out.size() < n && (r = in.read(buf, 0, Math.min(buf.length, n - out.size()))) != -1) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    /** Waits until the file holds the text. */
    public static boolean waitFor(File f, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (f.exists() && Files.readString(f.toPath()).contains(text)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Starts a main in its own JVM, as the README's commands do; its output goes to DIR/console. */
    public static Process bound(File dir, String main, String... args) throws IOException {
        return new ProcessBuilder(command(main, args)).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "console")).start();
    }

    public static List command(String main, String... args) {
        String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator
                + path(org.apache.commons.cli.Options.class) + File.pathSeparator
                + path(org.apache.log4j.Logger.class);
        List cmd = new ArrayList(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--patch-module", "jdk.unsupported=" + new File("target/stubs").getAbsolutePath(),
                "-cp", cp, main));
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    private static String path(Class c) {
        return c.getProtectionDomain().getCodeSource().getLocation().getPath();
    }

    /** Runs a main to its end with the given standard input and returns its output. */
    public static String run(String input, String main, String... args) throws Exception {
        Process p = bound(DIR, main, args);
        p.getOutputStream().write(input.getBytes());
        p.getOutputStream().close();
        int status = p.waitFor();
        return status + "\n" + Files.readString(new File(DIR, "console").toPath());
    }
}
