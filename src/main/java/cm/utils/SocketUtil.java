/*
 * Chooses socket factories. With a key, an SSL context that SSLUtil builds from that key supplies
 * the factory; with a null key, the platform default plain factories are returned.
 */
package cm.utils;

import cm.security.Key;
import cm.security.SSLUtil;

import java.io.IOException;
import java.net.SocketException;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

public class SocketUtil {
  public static ServerSocketFactory getServerSocketFactory(Key key) throws IOException {
    SocketException se;
    if (key != null) {
      try {
        SSLContext ctx = SSLUtil.getSSLContext(key, false);
        return ctx.getServerSocketFactory();
      } catch (Exception e) {
        se = new SocketException("can not initialize server socket factory");
        se.initCause(e);
      } 
      // Any failure building the SSL context is rethrown as a SocketException with the original as
      // its cause, rather than falling back to plain sockets.
      throw se;
    } 
    return ServerSocketFactory.getDefault();
  }
  
  public static SocketFactory getSocketFactory(Key key, boolean ignoreServerAuth) throws IOException {
    SocketException se;
    if (key != null) {
      try {
        // ignoreServerAuth is passed through here, while the server-side method always passes
        // false.
        SSLContext ctx = SSLUtil.getSSLContext(key, ignoreServerAuth);
        return ctx.getSocketFactory();
      } catch (Exception e) {
        se = new SocketException("can not initialize socket factory");
        se.initCause(e);
      } 
      throw se;
    } 
    return SocketFactory.getDefault();
  }
}
