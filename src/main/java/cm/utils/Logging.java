package cm.utils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class Logging {
    /**
     * Date, level padded to five characters, then the message and a line break.
     */
    private final String LAYOUT = "%d{DATE} %-5p : %m%n";
    private final String MAX_LOGFILE_SIZE = "3000KB";
    private Logger _logger;

    /**
     * A higher number means more verbose. setLevel maps these values onto log4j levels.
     */
    public final static int DEBUG = 4; /** log everything for DEBUG */
    public final static int INFO = 3; /** log from INFO to FATAL */
    public final static int WARN = 2; /** log WARN, ERROR and FATAL */
    public final static int ERROR = 1; /** log ERROR and FATAL */
    public final static int FATAL = 0; /** log only FATAL */

    /**
     * constructor
     * @param name name of the logging class
     */
    public Logging(String name) {
	// log4j returns the same logger for the same name, so instances with equal names share
	// appenders and level.
	_logger = Logger.getLogger(name);
    }
    /**
     * add appender to this logging class
     * @param writer add this writer to the logger.
     */
    public void addAppender(java.io.Writer writer) {
	// The appender writes to the given writer rather than opening a file itself. Each call adds
	// one more appender, so calling it twice prints each message twice.
	RollingFileAppender ap = new RollingFileAppender();
	ap.setMaxFileSize(MAX_LOGFILE_SIZE);
	ap.setLayout(new PatternLayout(LAYOUT));
	ap.setWriter(writer);
	_logger.addAppender(ap);
    }
    /**
     * set log level
     * @param lv the level of this logger.
     * only messages higher than lv level is logged.
     * DEBUG, INFO, WARN, ERROR and FATAL
     */
    public void setLevel(int lv) {
	// A value outside 0..4 leaves Level.ALL, so everything is logged.
	Level l = Level.ALL;
	switch (lv) {
	case DEBUG:
	    l = Level.DEBUG;
	    break;
	case INFO:
	    l = Level.INFO;
	    break;
	case WARN:
	    l = Level.WARN;
	    break;
	case ERROR:
	    l = Level.ERROR;
	    break;
	case FATAL:
	    l = Level.FATAL;
	    break;
	}
	_logger.setLevel(l);
    }
    /**
     * @param o the message.
     */
    public void debug(Object o) {
	_logger.debug(o);
    }
    /**
     * @param o the message.
     * @param t exception.
     */
    public void debug(Object o, Throwable t) {
	_logger.debug(o, t);
    }
    /**
     * @param o the message.
     */
    public void info(Object o) {
	_logger.info(o);
    }
    /**
     * @param o the message.
     * @param t exception.
     */
    public void info(Object o, Throwable t) {
	_logger.info(o, t);
    }
    /**
     * @param o the message.
     */
    public void warn(Object o) {
	_logger.warn(o);
    }
    /**
     * @param o the message.
     * @param t exception.
     */
    public void warn(Object o, Throwable t) {
	_logger.warn(o, t);
    }
    /**
     * @param o the message.
     */
    public void error(Object o) {
	_logger.error(o);
    }
    /**
     * @param o the message.
     * @param t exception.
     */
    public void error(Object o, Throwable t) {
	_logger.error(o, t);
    }
    /**
     * @param o the message.
     */
    public void fatal(Object o) {
	_logger.fatal(o);
    }
    /**
     * @param o the message.
     * @param t exception.
     */
    public void fatal(Object o, Throwable t) {
	_logger.fatal(o, t);
    }
    /**
     * @return whether DEBUG is enabled.
     */
    public final boolean isDebugEnabled() {
	return _logger.isDebugEnabled();
    }
    /**
     * @return whether INFO is enabled.
     */
    public final boolean isInfoEnabled() {
	return _logger.isInfoEnabled();
    }
    /**
     * @return whether WARN is enabled.
     */
    public final boolean isWarnEnabled() {
	// log4j's Logger has no isWarnEnabled, so WARN, ERROR and FATAL are checked through
	// isEnabledFor.
	return _logger.isEnabledFor(Level.WARN);
    }
    /**
     * @return whether ERROR is enabled.
     */
    public final boolean isErrorEnabled() {
	return _logger.isEnabledFor(Level.ERROR);
    }
    /**
     * @return whether FATAL is enabled.
     */
    public final boolean isFatalEnabled() {
	return _logger.isEnabledFor(Level.FATAL);
    }
    /**
     * test purpose
     * @param args
     */
    public static void main(String[] args) {
	Logging log = new Logging(Logging.class.getName());
	java.io.Writer w = new java.io.PrintWriter(System.out);
	log.addAppender(w);
	// At INFO the debug message below is dropped and the other four are printed.
	log.setLevel(INFO);
	log.debug("debug");
	log.info("info");
	log.warn("warn");
	log.error("error");
	log.fatal("fatal");
    }
}
