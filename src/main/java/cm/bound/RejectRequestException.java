/*
 * BoundException thrown by RequestQueue.putRequest when the queue is full.
 */
package cm.bound;

public class RejectRequestException extends BoundException {

  public RejectRequestException(String msg) {
    super(msg);
  }

  public RejectRequestException(Exception e) {
    super(e);
  }
}
