/*
 * Checked exception carrying a message, a wrapped cause, or both.
 */
package cm.bound;

public class BoundException extends Exception {

  public BoundException(String msg) {
    super(msg);
  }

  public BoundException(Exception e) {
    super(e);
  }

  public BoundException(String str, Exception e) {
    super(str, e);
  }
}
