package cm.bound.configuration;

import cm.bound.BoundException;

/**
 * Thrown when the command line can't be turned into a configuration.
 */
public class ConfigurationException extends BoundException {

  public ConfigurationException(String msg) {
    super(msg);
  }

  public ConfigurationException(Exception e) {
    super(e);
  }

  public ConfigurationException(String str, Exception e) {
    super(str, e);
  }
}
