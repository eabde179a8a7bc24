package cm.bound.handler;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Runs its handlers in the order they were added, each getting the previous one's socket.
 */
public class SocketHandlerChain {
    private final ArrayList _handlers = new ArrayList();
    private Socket _socket;

    /**
     * A chain that starts with no socket, as the side to the forward host does.
     */
    public SocketHandlerChain() {
    }

    public SocketHandlerChain(Socket socket) {
        _socket = socket;
    }

    public void addHandler(SocketHandler handler) {
        _handlers.add(handler);
    }

    /**
     * When a handler fails, the socket made so far is closed before the error is thrown on, so no
     * half-opened connection is left behind.
     */
    public Socket doConnect() throws IOException, HandlerException {
        try {
            for (int i = 0; i < _handlers.size(); i++) {
                _socket = ((SocketHandler) _handlers.get(i)).handle(_socket);
            }
            return _socket;
        } catch (IOException | HandlerException | RuntimeException e) {
            if (_socket != null) {
                _socket.close();
            }
            throw e;
        }
    }
}
