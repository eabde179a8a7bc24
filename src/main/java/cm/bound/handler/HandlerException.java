package cm.bound.handler;

import cm.bound.BoundException;

/**
 * Thrown by a handler that refuses a connection.
 */
public class HandlerException extends BoundException {

    public HandlerException(String msg) {
        super(msg);
    }
}
