package cm.bound.handler;

import cm.utils.L10N;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessControlException;

/**
 * Lets a client through only when its address equals the address of one allowed entry. With no
 * list every client passes.
 */
public class CheckSocketHandler implements SocketHandler {
    private static final L10N L10N = new L10N(CheckSocketHandler.class.getName());
    private final String[] _allowAddresses;

    public CheckSocketHandler(String[] allowAddresses) {
        _allowAddresses = allowAddresses;
    }

    public Socket handle(Socket socket) throws IOException {
        if (_allowAddresses == null) {
            return socket;
        }
        InetAddress client = socket.getInetAddress();
        for (int i = 0; i < _allowAddresses.length; i++) {
            try {
                // Each entry is resolved by name, so "localhost" and "127.0.0.1" both work.
                if (InetAddress.getByName(_allowAddresses[i]).equals(client)) {
                    return socket;
                }
            } catch (UnknownHostException e) {
                // an entry that doesn't resolve matches no client
            }
        }
        throw new AccessControlException(L10N.getString("notAllowedAddressError",
                client.getHostAddress()));
    }
}
