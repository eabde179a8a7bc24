/*
 * Static holder for the three shared loggers. Each stays null until Bound.initLogger sets it, and
 * other classes call them directly, so the setters must run before any request is handled.
 */
package cm.bound;

import cm.utils.Logging;

public class Log {
  private static Logging _sysLog;
  private static Logging _accessLog;
  private static Logging _consoleLog;
  
  public static Logging getSysLogger() {
    return _sysLog;
  }
  
  public static void setSysLogger(Logging _sysLog) {
    Log._sysLog = _sysLog;
  }
  
  public static Logging getAccessLogger() {
    return _accessLog;
  }
  
  public static void setAccessLogger(Logging _accessLog) {
    Log._accessLog = _accessLog;
  }
  
  public static Logging getConsoleLogger() {
    return _consoleLog;
  }
  
  public static void setConsoleLogger(Logging _consoleLog) {
    Log._consoleLog = _consoleLog;
  }
}
