package cm.bound;

import cm.bound.admin.AdminServer;
import cm.bound.configuration.Configuration;
import cm.bound.configuration.ConfigurationBuilder;
import cm.bound.configuration.options.BasicOption;
import cm.bound.configuration.options.Option;
import cm.utils.L10N;
import cm.utils.Logging;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Bound {
  private final static L10N L10N = new L10N(Bound.class.getName());
  
  /**
   * Each log starts at level INFO and verbose mode raises it to DEBUG. Both log files are opened
   * in append mode, so a restart adds to the existing files.
   */
  private void initLogger(BasicOption basicOp) throws IOException {
    Logging sysLog = new Logging("system_log");
    sysLog.setLevel(Logging.INFO);
    sysLog.addAppender(new FileWriter(basicOp.getSystemLog(), true));
    if(basicOp.isVerbose())
      sysLog.setLevel(Logging.DEBUG);
    Log.setSysLogger(sysLog);
    
    Logging accessLog = new Logging("access_log");
    accessLog.setLevel(Logging.INFO);
    accessLog.addAppender(new FileWriter(basicOp.getAccessLog(), true));
    if(basicOp.isVerbose())
      accessLog.setLevel(Logging.DEBUG);
    Log.setAccessLogger(accessLog);
    
    Logging consoleLog = new Logging("console_log");
    consoleLog.setLevel(Logging.INFO);
    consoleLog.addAppender(new PrintWriter(System.out));
    if(basicOp.isVerbose())
      consoleLog.setLevel(Logging.DEBUG);
    Log.setConsoleLogger(consoleLog);
  }
  
  /**
   * A null argument means a normal end with status 0; anything else is reported and ends with
   * status 1. It falls back to standard error while the loggers are still unset, as when
   * configuration building fails.
   */
  private static void exit(Throwable t) {
    if(t != null) {
      String msg = L10N.getString("exitSystemWithProblemError");
      
      if(Log.getSysLogger() != null && Log.getConsoleLogger() != null) {
        Log.getSysLogger().error(msg, t);
        Log.getConsoleLogger().error(msg,t);
      }
      else {
        System.err.println(msg);
        t.printStackTrace();
      }
      System.exit(1);
    }
    
    System.exit(0);
  }
  
  public static void main(String[] localOps) {
    Bound bound = new Bound();
    try {
      Configuration config = ConfigurationBuilder.buildConfiguration(localOps);
      // A null configuration ends the process with status 0 before any logger exists.
      if(config == null)
        exit(null);
      
      bound.initLogger(config.getBasicOption());
      
      // info version and copyright information
      String version = L10N.getString("showVersionInfo", 
                                      config.getBasicOption().getVersion());
      Log.getConsoleLogger().info(version);
      Log.getSysLogger().info(version);
      
      String copyright = config.getBasicOption().getCopyright();
      Log.getConsoleLogger().info(copyright);
      Log.getSysLogger().info(copyright);
      
      // start the admin service
      int adminPort = config.getBasicOption().getAdminPort();
      // Only a positive admin port starts the admin server; zero or a negative value leaves it
      // off.
      if(adminPort > 0)
        (new AdminServer(config.getBasicOption().getAdminPort())).start();
      
      int ops = config.getOptions().size();
      // Each Option gets its own Server thread, and main returns once all of them are started.
      for(int i = 0; i < ops; i++) {
        Option op = (Option)config.getOptions().get(i);
        (new Server(op)).start();
      }
    }
    catch(Throwable t) {
      exit(t);
    }
  }
}
