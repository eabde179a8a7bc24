package cm.bound.handler;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens a TCP connection to host:port. One instance serves every connection of a Server, so it
 * keeps no state of a connection.
 */
public class OpenSocketHandler implements SocketHandler {
    private final String _host;
    private final int _port;

    public OpenSocketHandler(String host, int port) {
        _host = host;
        _port = port;
    }

    public Socket handle(Socket socket) throws IOException {
        return new Socket(_host, _port);
    }
}
