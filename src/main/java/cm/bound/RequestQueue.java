/*
 * Bounded FIFO of Requests, shared with a pool of Channel threads that it creates and resizes.
 * putRequest and pullRequest are synchronized on the queue and use notifyAll and wait to hand work
 * to idle channels. Each putRequest counts the busy channels and may grow or shrink the pool.
 * Removed channels sit in a trash bin until their thread ends and calls removeChannel. The
 * constructor only creates the initial channels; startChannels starts their threads.
 */
package cm.bound;

import cm.utils.L10N;

import java.util.ArrayList;
import java.util.LinkedList;

public class RequestQueue {
  private final static L10N L10N = new L10N(RequestQueue.class.getName());
  
  /**
   * Requests enter at the front and leave from the back, so the oldest one runs first.
   */
  private final LinkedList _requestQueue = new LinkedList();
  private final ArrayList _channelPool = new ArrayList();
  private final ArrayList _channelTrashBin = new ArrayList();
  private final int _maxQueueLen;
  private final int _initChannelCount;
  private final int _maxChannelCount;
  private final int _gainChannelCount;
  
  public RequestQueue(int maxQueueLen,
                      int initChannelCount,
                      int maxChannelCount,
                      int gainChannelCount) {
    _maxQueueLen = maxQueueLen;
    _initChannelCount = initChannelCount;
    _maxChannelCount = maxChannelCount;
    _gainChannelCount = gainChannelCount;
    
    for(int i = 0; i < _initChannelCount; i++)
      _channelPool.add(new Channel(this));
  }
  
  /**
   * Starts only the channels made in the constructor, because increaseThreadPool starts its
   * channels itself. Calling it twice would start a Thread twice, which throws
   * IllegalThreadStateException.
   */
  public void startChannels() {
    int len = _channelPool.size();
    Channel c;
    for(int i = 0; i < len; i++) {
      c = (Channel)_channelPool.get(i);
      c.start();
      if(Log.getConsoleLogger().isDebugEnabled())
        Log.getConsoleLogger().debug(
                new StringBuffer().append("channel thread #")
                                  .append(i)
                                  .append(" started up")
                                  .toString());
    }
  }
  
  public synchronized boolean removeChannel(Channel c) {
    return _channelTrashBin.remove(c);
  }
  
  public synchronized void putRequest(Request request)
         throws RejectRequestException {
    // A full queue rejects the request instead of blocking the caller; with a maximum of 0 every
    // request is rejected.
    if(_requestQueue.size() >= _maxQueueLen)
      throw new RejectRequestException(
                  L10N.getString("requestQueueSizeReachedMaxLen"));
    _requestQueue.addFirst(request);
    
    // Integer test for "more than 90% full": with a maximum of 100, the warning starts at 91
    // queued requests.
    if(_requestQueue.size()*10 > _maxQueueLen*9) {
      String msg = L10N.getString("requestQueueSizIsEmarginal");
      Log.getSysLogger().warn(msg);
      Log.getConsoleLogger().warn(msg);
    }
    
    if(Log.getConsoleLogger().isDebugEnabled())
      Log.getConsoleLogger().debug(
              new StringBuffer()
                  .append("A new request was put in the request queue. ")
                  .append("queue size: ")
                  .append(_requestQueue.size())
                  .toString());
    
    updateChannelPool();
    notifyAll();
  }
  
  private void updateChannelPool() {
    int busy = busyChannelsCount();
    int nowlen = _channelPool.size();
    if(Log.getConsoleLogger().isDebugEnabled())
      Log.getConsoleLogger().debug(
              new StringBuffer().append("busy Channels: ")
                                .append(busy)
                                .append(", ")
                                .append("all Channels: ")
                                .append(nowlen)
                                .toString());
    
    // check for increasing...
    if(nowlen*9 < busy*10) {
      // Growth is chosen when more than 90% of channels are busy: with 10 channels, 10 busy grows
      // the pool but 9 does not. A return of zero means no channel could be added.
      if(increaseThreadPool(busy, nowlen) > 0) {
        String msg = L10N.getString("increaseChannelThread",
                                    new String[] {
                                        String.valueOf(busy),
                                        String.valueOf(nowlen),
                                        String.valueOf(_channelPool.size())
                                      });
        Log.getSysLogger().info(msg);
        if(Log.getConsoleLogger().isDebugEnabled())
          Log.getConsoleLogger().debug(msg);
      }
      else {
        String msg = L10N.getString("reachedMaxChannelThreads",
                                    String.valueOf(_maxChannelCount));
        Log.getSysLogger().warn(msg);
        if(Log.getConsoleLogger().isDebugEnabled())
          Log.getConsoleLogger().debug(msg);
      }
    }
    // check for decreasing...
    else if(_initChannelCount < nowlen                // ensures of not to do
            && busy*10 <= nowlen*3) {                 // unnecessary work!
      // Shrinking needs the pool to be above its initial size and at most 30% busy: with 20
      // channels, 6 busy qualifies and 7 does not.
      decreaseThreadPool(busy, nowlen);
      String msg = L10N.getString("decreaseChannelThread",
                                  new String[] {
                                      String.valueOf(busy),
                                      String.valueOf(nowlen),
                                      String.valueOf(_channelPool.size())
                                    });
      Log.getSysLogger().info(msg);
      if(Log.getConsoleLogger().isDebugEnabled())
        Log.getConsoleLogger().debug(msg);
    }
    
    // else do nothing!
  }
  
  /**
   * Adds and starts up to _gainChannelCount channels. A negative maximum means no limit; otherwise
   * adding stops at the maximum. Returns how many channels were added.
   */
  private int increaseThreadPool(int busy, int nowlen) {
    int count = 0;
    
    for(int i = 0; i < _gainChannelCount; i++) {
      if(_maxChannelCount < 0) {
        Channel c = new Channel(this);
        c.start();
        _channelPool.add(c);
        count++;
      }
      else if(_channelPool.size() < _maxChannelCount){
        Channel c = new Channel(this);
        c.start();
        _channelPool.add(c);
        count++;
      }
    }
    
    return count;
  }
  
  private int decreaseThreadPool(int busy, int nowlen) {
    int count = 0;
    int newlen = nowlen;
    
    // The pool drops by at most _gainChannelCount and never below the initial size. With 12
    // channels, a gain of 5 and an initial 10, stoplen is 10.
    int stoplen = nowlen - _gainChannelCount;
    if(stoplen < _initChannelCount)
      stoplen = _initChannelCount;
    
    Channel c;
    // Walking from the end means removing index i does not shift entries still to be visited. Busy
    // channels are skipped, so fewer channels than planned may go.
    for(int i = nowlen - 1; i >= 0; i--) {
      c = (Channel)_channelPool.get(i);
      
      // do not interrupt our busy channels...
      if(!c.busy()) {
        // ask it to stop after its next request...
        c.setContinue(false);
        
        // remove from our main channel pool and put in to the trash channel pool
        _channelTrashBin.add(c);
        // A stopped channel still waits for and runs one more request, so the trash bin keeps it
        // until its loop ends.
        _channelPool.remove(i);
        
        newlen--;
        count++;
        
        if(newlen == stoplen)
          break;
      }
    }
    
    return count;
  }
  
  private int busyChannelsCount() {
    int len = _channelPool.size();
    Channel c;
    int count = 0;
    for(int i = 0; i < len; i++) {
      c = (Channel)_channelPool.get(i);
      if(c.busy())
        count++;
    }
    return count;
  }
  
  public synchronized Request pullRequest() {
    // The loop checks again after each wakeup, because notifyAll wakes every waiting channel but
    // only one takes the request. An interrupt is ignored and the wait resumes.
    while(_requestQueue.size() <= 0) {
      try {
        wait();
      }
      catch(InterruptedException e) {
        ;
      }
    }
    
    Request ret = (Request)_requestQueue.removeLast();
    if(Log.getConsoleLogger().isDebugEnabled())
      Log.getConsoleLogger().debug(
              new StringBuffer()
                  .append("The channel thread taked up the ")
                  .append("request form the request queue. ")
                  .append("queue size: ")
                  .append(_requestQueue.size())
                  .toString());
    return ret;
  }
}
