/*
 * Checks the admin service: a Bound process with an admin port and two relays must report its
 * version and its accepted and rejected connection counts as plain lines, and an admin service
 * whose port is already taken must log an error.
 */
package cm.bound.admin;

import static cm.bound.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class AdminServerTest {

    /**
     * Reads the report until it holds the text: the counts go up just after a connection is handed
     * to the workers or turned away.
     */
    private static String report(int port, String text) throws Exception {
        String report = "";
        // Each poll opens a new admin connection and reads the whole report until the service
        // closes it; after 100 polls of 50 ms the last report is returned as it is, so the
        // caller's assertion shows it.
        for (int i = 0; i < 100 && !report.contains(text); i++) {
            try (Socket s = connect(port)) {
                report = new String(s.getInputStream().readAllBytes());
            }
            Thread.sleep(50);
        }
        return report;
    }

    @Test
    public void reportsVersionAndConnectionCounts() throws Exception {
        int echo = echoServer();
        int admin = freePort();
        int port1 = freePort();
        int port2 = freePort();
        Process p = bound(Files.createTempDirectory("admin").toFile(), "cm.bound.Bound", "-aport",
                String.valueOf(admin), port1 + ":localhost:" + echo, port2 + ":localhost:" + echo,
                "-a", "127.0.0.2");
        try {
            roundTrip(port1, "1".getBytes());
            roundTrip(port1, "2".getBytes());
            try (Socket s = connect(port2)) {
                assertEquals(-1, s.getInputStream().read());
            }
            String nl = System.lineSeparator();
            String expected = "Version: 1.0" + nl + "Accepted connections: 2" + nl + "Rejected connections: 1" + nl;
            assertEquals(expected, report(admin, expected));
            roundTrip(port1, "3".getBytes());
            String later = report(admin, "Accepted connections: 3");
            assertTrue(later, later.contains("Accepted connections: 3"));
        } finally {
            p.destroy();
        }
    }

    @Test
    public void takenPortIsLogged() throws Exception {
        File log = SYS_LOG; // sets up the loggers first
        try (ServerSocket taken = new ServerSocket(0)) {
            // The ServerSocket keeps the port bound for the whole try block, so the admin service
            // can't bind it.
            new AdminServer(taken.getLocalPort()).start();
            assertTrue(waitFor(log, "The admin service on port " + taken.getLocalPort() + " got an error."));
        }
    }
}
