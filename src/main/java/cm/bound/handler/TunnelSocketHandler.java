/*
 * Writes an HTTP CONNECT request for host:port to the proxy socket, with a Basic
 * Proxy-Authorization header when credentials are given. It then reads the status line and skips
 * header lines up to the blank one. When the status code is 200 the same socket goes on to the
 * next handler. A proxy that closes first, or answers with another code, gives a HandlerException.
 */
package cm.bound.handler;

import cm.io.HttpProperty;
import cm.utils.L10N;
import cm.utils.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Opens a tunnel to host:port through the HTTP proxy that the socket it gets is connected to.
 */
public class TunnelSocketHandler implements SocketHandler, HttpProperty {
    private static final L10N L10N = new L10N(TunnelSocketHandler.class.getName());
    private final String _host;
    private final int _port;
    private final String _proxyAuth;

    /**
     * @param proxyAuth "user:pass" already Base64 encoded, or null.
     */
    public TunnelSocketHandler(String host, int port, String proxyAuth) {
        _host = host;
        _port = port;
        _proxyAuth = proxyAuth;
    }

    public Socket handle(Socket socket) throws IOException, HandlerException {
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        // For host db and port 5432 the request line is "CONNECT db:5432 " followed by HTTP_1_0.
        req.write((CONNECT_METHOD + " " + _host + ":" + _port + " " + HTTP_1_0)
                .getBytes(HEADER_ENC));
        req.write(HTTP_CRLF);
        if (_proxyAuth != null) {
            req.write(("Proxy-Authorization: Basic " + _proxyAuth).getBytes(HEADER_ENC));
            req.write(HTTP_CRLF);
        }
        // An empty line ends the request headers, as HTTP requires.
        req.write(HTTP_CRLF);
        OutputStream out = socket.getOutputStream();
        out.write(req.toByteArray());
        out.flush();

        // Read byte by byte, so that no byte of the tunnel is taken.
        InputStream in = socket.getInputStream();
        byte[] status = StreamUtil.readLine(in);
        if (status == null) {
            throw new HandlerException(L10N.getString("proxyClosedError"));
        }
        byte[] line;
        // Stops at the first line no longer than CRLF, which is the blank line, or at end of
        // stream.
        do {
            line = StreamUtil.readLine(in);
        } while (line != null && line.length > HTTP_CRLF.length);

        String statusLine = new String(status, HEADER_ENC).trim();
        String[] parts = statusLine.split(" ");
        // "HTTP/1.0 200 Connection established" splits so that parts[1] is "200"; a status line
        // with a single word is refused.
        if (parts.length < 2 || !parts[1].equals("200")) {
            throw new HandlerException(L10N.getString("proxyRefusedError", statusLine));
        }
        return socket;
    }
}
