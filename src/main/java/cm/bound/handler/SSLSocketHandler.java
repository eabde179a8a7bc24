/*
 * Wraps an already connected socket in SSL with the factory SocketUtil builds from the key and the
 * ignore-server-auth flag. It names host:port as the peer and completes the handshake before
 * returning, so the next handler gets a ready SSL socket.
 */
package cm.bound.handler;

import cm.security.Key;
import cm.utils.SocketUtil;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Layers SSL over the socket it gets and completes the handshake with host:port.
 */
public class SSLSocketHandler implements SocketHandler {
    private final String _host;
    private final int _port;
    private final Key _key;
    private final boolean _ignoreServerAuth;

    public SSLSocketHandler(String host, int port, Key key, boolean ignoreServerAuth) {
        _host = host;
        _port = port;
        _key = key;
        _ignoreServerAuth = ignoreServerAuth;
    }

    public Socket handle(Socket socket) throws IOException {
        SSLSocketFactory factory = (SSLSocketFactory) SocketUtil.getSocketFactory(_key,
                _ignoreServerAuth);
        // The true argument makes closing the SSL socket also close the socket under it.
        SSLSocket ssl = (SSLSocket) factory.createSocket(socket, _host, _port, true);
        ssl.startHandshake();
        return ssl;
    }
}
