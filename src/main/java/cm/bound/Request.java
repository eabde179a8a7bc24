/*
 * A unit of work that a Channel thread pulls from the queue and runs.
 */
package cm.bound;

public interface Request {
  public void execute();
}
