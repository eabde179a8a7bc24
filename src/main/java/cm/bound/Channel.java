/*
 * Worker thread that repeatedly takes a Request from its RequestQueue, blocking while none is
 * queued, and runs it. It is flagged busy during execute so the queue can size its pool. After
 * setContinue(false) it still runs one more request and then removes itself from the queue's trash
 * bin.
 */
package cm.bound;

public class Channel extends Thread {
  private final RequestQueue _requestQueue;
  private boolean _busy;
  private boolean _continue = true;
  
  public Channel(RequestQueue rq) {
    _requestQueue = rq;
  }
  
  public boolean busy() {
    return _busy;
  }
  
  public void setContinue(boolean c) {
    _continue = c;
  }
  
  public void run() {
    do {
      Request r = _requestQueue.pullRequest();
      _busy = true;
      r.execute();
      _busy = false;
    }while(_continue);
    
    // channel is no longer needed; drop it from the trash bin
    boolean remove = _requestQueue.removeChannel(this);
    if(Log.getConsoleLogger().isDebugEnabled()) {
      if(remove)
        Log.getConsoleLogger().debug("channel removed");
      else
        Log.getConsoleLogger().debug("channel not removed");
    }
  }
}
