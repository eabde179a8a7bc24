/*
 * Copies bytes one way, from a source socket to a destination socket, as one Request run on a
 * Channel thread. RequestOption holds both sockets and a protocol code for each side, and the two
 * stream builders choose wrappers from those codes. execute pumps data until the source ends and
 * then closes everything. Ordinary disconnects are dropped silently, other errors go to the system
 * log, and each finished transfer is written to the access log.
 */
package cm.bound;

import cm.io.DumpOutputStream;
import cm.io.GZIPPackInputStream;
import cm.io.GZIPPackOutputStream;
import cm.io.HttpOutputStream;
import cm.io.StreamProperty;
import cm.utils.L10N;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class RequestImpl implements Request {
  private static final L10N L10N = new L10N(RequestImpl.class.getName());
  
  /**
   * Protocol codes used by RequestOption; any other value falls through to a plain buffered socket
   * stream in both builders.
   */
  public final static int TCP = 0;
  public final static int SSL = 1;
  public final static int HTTP = 2;
  public final static int GZIP = 3;
  public final static int DUMP = 4;
  
  /**
   * Settings for one direction of transfer. The header arrays are read only when the destination
   * is HTTP, and the dumper only when it is DUMP.
   */
  public static class RequestOption {
    private int _fromProtocol;
    private int _toProtocol;
    private Socket _fromSocket;
    private Socket _toSocket;
    private OutputStream _dumper;
    private String[] _toHttpHeaders;
    private String[] _delToHttpHeaders;
    
    public RequestOption(Socket from,
                         int frprotcl,
                         Socket to,
                         int toprotcl) {
      _fromSocket = from;
      _toSocket = to;
      _fromProtocol = frprotcl;
      _toProtocol = toprotcl;
    }

    public void setDumper(OutputStream dumper) {
      _dumper = dumper;
    }
    
    public OutputStream getDumper() {
      return _dumper;
    }
    
    public int getFromProtocol() {
      return _fromProtocol;
    }

    public int getToProtocol() {
      return _toProtocol;
    }

    public Socket getFromSocket() {
      return _fromSocket;
    }

    public Socket getToSocket() {
      return _toSocket;
    }
    
    public void setHttpHeaders(String[] headers) {
      _toHttpHeaders = headers;
    }
    
    public String[] getHttpHeaders() {
      return _toHttpHeaders;
    }
    
    public void setDelHttpHeaders(String[] headers) {
      _delToHttpHeaders = headers;
    }
    
    public String[] getDelHttpHeaders() {
      return _delToHttpHeaders;
    }
  }
  
  /**
   * Each instance has its own buffer, so requests on different Channel threads never share it.
   */
  private byte[] _buf = new byte[StreamProperty.BUFFER_SIZE];
  private RequestOption _ro;
  
  public RequestImpl(RequestOption ro) {
    _ro = ro;
  }
  
  /**
   * HTTP wraps the socket itself together with the headers to add and delete, GZIP stays
   * unbuffered, DUMP is also handed the dumper, and SSL, TCP and any other code get a plain
   * buffered stream.
   */
  private OutputStream getOutputStream() throws IOException {
    OutputStream ret;
    switch(_ro.getToProtocol()) {
      case HTTP:
        ret = new BufferedOutputStream(
                new HttpOutputStream(_ro.getToSocket(),
                                     _ro.getHttpHeaders(),
                                     _ro.getDelHttpHeaders()));
        break;
      case GZIP:
        ret = new GZIPPackOutputStream(_ro.getToSocket().getOutputStream());
        break;
      case DUMP:
        ret = new BufferedOutputStream(new DumpOutputStream(
                                              _ro.getToSocket()
                                                 .getOutputStream(),
                                              _ro.getDumper()));
        break;
      case SSL:
      case TCP:
      default:
        ret = new BufferedOutputStream(_ro.getToSocket().getOutputStream());
    }
    
    return ret;
  }
  
  private InputStream getInputStream() throws IOException {
    InputStream ret;
    // On the input side only GZIP changes the stream; every other code reads the socket through a
    // plain buffer.
    switch(_ro.getFromProtocol()) {
      case HTTP:
        ret = new BufferedInputStream(
              _ro.getFromSocket()
                 .getInputStream());
        break;
      case GZIP:
        ret = new GZIPPackInputStream(
                                _ro.getFromSocket()
                                   .getInputStream());
        break;
      case DUMP:
        ret = new BufferedInputStream(
              _ro.getFromSocket()
                 .getInputStream());
        break;
      case SSL:
      case TCP:
      default:
      ret = new BufferedInputStream(
              _ro.getFromSocket()
                 .getInputStream());
    }
    
    return ret;
  }
  
  public void execute() {
    InputStream in = null;
    OutputStream out = null;
    String msg;
    
    try {
      in = getInputStream();
      out = getOutputStream();
      
      int c = 0;
      // The one-byte read blocks until data arrives or the peer closes. send then forwards
      // whatever is already buffered and flushes, so each burst is passed on without waiting for
      // the buffer to fill.
      while((c = in.read()) != -1) {
        out.write(c);
        send(in, out);
      }
    }
    catch(SocketException e) {
      // Messages ending in " closed", "Connection reset" or "Broken pipe" count as an ordinary end
      // of connection and are not logged.
      String error = e.getMessage();
      if(error != null
         && (error.endsWith(" closed")
             || error.endsWith("Connection reset")
             || error.endsWith("Broken pipe"))) {
        // ignore it
      }
      else
        Log.getSysLogger().error(this, e);
    }
    catch(IOException e) {
      String error = e.getMessage();
      if(error != null
         && (error.endsWith(" closed"))) {
        // ignore it
      }
      else
        Log.getSysLogger().error(this, e);
    }
    catch(Exception e) {
      Log.getSysLogger().error(this, e);
    }
    finally {
      try {
        msg = L10N.getString("closedConectionInfo",
                             _ro.getFromSocket().toString());
        Log.getAccessLogger().info(msg);
        if(Log.getConsoleLogger().isDebugEnabled())
          Log.getConsoleLogger().debug(msg);
        
        if(in != null)
          in.close();
        if(out != null)
          out.close();
        // Both sockets are closed even though this request only reads one of them and writes the
        // other.
        _ro.getToSocket().close();
        _ro.getFromSocket().close();
      }
      catch(Exception e) {
        Log.getSysLogger().error(this, e);
      }
    }
  }
  
  /**
   * Splits the available bytes into whole-buffer reads plus one tail read. With a 1024-byte buffer
   * and 2500 available bytes, count is 2 and the tail is 452. A zero tail asks for zero bytes,
   * which InputStream answers with 0, so nothing extra is written. The flush runs even when
   * nothing was available, which pushes out the byte that execute wrote.
   */
  private void send(InputStream from, OutputStream to) throws IOException {
    int available = from.available();
    if(available > 0) {
      int count = available / _buf.length;
      int tailDataLen = available % _buf.length;
      int b;
      for(int i = 0; i < count; i++) {
        b = from.read(_buf, 0, _buf.length);
        if(b == -1) {
          Log.getSysLogger().warn(
                  L10N.getString("streamClosedWhileSendingPacktsWarn"));
          break;
        }
        // A read may return fewer bytes than requested, so only the b bytes actually read are
        // written.
        to.write(_buf, 0, b);
      }
      
      b = from.read(_buf, 0, tailDataLen);
      if(b != -1)
        to.write(_buf, 0, b);
      else
        Log.getSysLogger().warn(
                L10N.getString("streamClosedWhileSendingPacktsWarn"));
    }
    to.flush();
    if(Log.getConsoleLogger().isDebugEnabled())
      Log.getConsoleLogger().debug(
              new StringBuffer().append(" >> Flushed ")
                                .append(available)
                                .append(" byes")
                                .toString());
  }
}
