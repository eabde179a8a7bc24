package cm.bound.handler;

import java.io.IOException;
import java.net.Socket;

/**
 * One step of building a connection. A SocketHandlerChain hands each handler the socket made so far
 * (null for the first step of a chain that starts with none).
 */
public interface SocketHandler {

    /**
     * @param socket the socket made so far.
     * @return the socket to pass on to the next handler.
     */
    public Socket handle(Socket socket) throws IOException, HandlerException;
}
