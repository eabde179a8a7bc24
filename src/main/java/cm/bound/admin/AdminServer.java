/*
 * Runs as its own thread: opens a server socket on the given port, logs that it listens to both
 * the console and system loggers, then serves clients one at a time on this thread. Each report is
 * filled from the version and the Server's accept and reject counts at the moment of the
 * connection. The catch sits outside the loop, so any exception, from opening the port or from any
 * one client, is logged to both loggers and ends the thread.
 */
package cm.bound.admin;

import cm.bound.Log;
import cm.bound.Server;
import cm.bound.configuration.options.BasicOption;
import cm.utils.L10N;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Answers each connection on the admin port with a short plain-text report: the version, the
 * accepted connections and the rejected connections. Then it closes that connection.
 */
public class AdminServer extends Thread {
  private static final L10N L10N = new L10N(AdminServer.class.getName());
  private final int _port;
  
  public AdminServer(int port) {
    _port = port;
  }
  
  public void run() {
    try {
      ServerSocket serverSocket = new ServerSocket(_port);
      String info = L10N.getString("listenInfo", String.valueOf(_port));
      Log.getConsoleLogger().info(info);
      Log.getSysLogger().info(info);
      
      while(true) {
        // accept blocks until the next client, so a slow client holds up the ones behind it.
        Socket client = serverSocket.accept();
        try {
          String report = L10N.getString("report",
                                         new String[] {
                                             BasicOption.getVersion(),
                                             String.valueOf(Server.getAcceptCount()),
                                             String.valueOf(Server.getRejectCount())
                                           });
          OutputStream out = client.getOutputStream();
          // getBytes uses the platform default charset.
          out.write(report.getBytes());
          out.flush();
        }
        finally {
          // Closing in finally drops the client even when building or writing the report fails.
          client.close();
        }
      }
    }
    catch(Exception e) {
      String error = L10N.getString("adminServerGotError", String.valueOf(_port));
      Log.getSysLogger().error(error, e);
      Log.getConsoleLogger().error(error, e);
    }
  }
}
