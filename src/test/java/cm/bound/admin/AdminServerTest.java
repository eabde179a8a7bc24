package cm.bound.admin;

import static cm.bound.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class AdminServerTest {

    private static String report(int port) throws Exception {
        try (Socket s = connect(port)) {
            return new String(s.getInputStream().readAllBytes());
        }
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
            Thread.sleep(200);
            String nl = System.lineSeparator();
            assertEquals("Version: 1.0" + nl + "Accepted connections: 2" + nl + "Rejected connections: 1" + nl,
                    report(admin));
            roundTrip(port1, "3".getBytes());
            assertTrue(report(admin).contains("Accepted connections: 3"));
        } finally {
            p.destroy();
        }
    }

    @Test
    public void takenPortIsLogged() throws Exception {
        File log = SYS_LOG; // sets up the loggers first
        try (ServerSocket taken = new ServerSocket(0)) {
            new AdminServer(taken.getLocalPort()).start();
            assertTrue(waitFor(log, "The admin service on port " + taken.getLocalPort() + " got an error."));
        }
    }
}
