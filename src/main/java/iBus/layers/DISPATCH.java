/*
 * Moves incoming events off the caller's thread: upHandleEvent puts each event into a FIFOQueue,
 * and daemon DISPATCH_Thread workers take events out and pass them to the layer above. dnInit
 * picks a thread policy (a single thread, a fixed pool, a fresh thread per event, or one thread
 * per channel) and creates the shared queue keyed by NULL_URL. In per-channel mode, dnSubscribe
 * and dnUnsubscribe create and remove each channel's queue and thread. When a queue grows past
 * maxPendingEvents_ the layer below is throttled, and a worker lifts the throttle once the queue
 * shrinks back.
 */
package iBus.layers;

import iBus.Event;
import iBus.FIFOQueue;
import iBus.Log;
import iBus.ProtocolObject;
import iBus.exception.AlreadySubscribed;
import iBus.exception.CommException;
import iBus.exception.NotSubscribed;
import iBus.iBusURL;

import java.util.Enumeration;
import java.util.Hashtable;

public class DISPATCH extends ProtocolObject
{
  public DISPATCH() 
  { 
    super("DISPATCH");
  }
  
  public synchronized void dnInit()
  {
    checkNameValueList("threadPerRequest threadPool threadPerChannel poolSize prio");
    
    Integer intVal;
    
    if( (intVal=getValueAsInt("threadPerRequest")) != null )
    {
      log_.info("dnInit: setting threadPerRequest to " + intVal );
      // Each policy flag accepts only 0 or 1.
      if( intVal.intValue() != 1 && intVal.intValue() != 0 )
        	log_.panic("dnInit: threadPerRequest must 1 or 0");
      
      threadPerRequest_ = intVal.intValue() == 1 ;
    } 
    
    if( (intVal=getValueAsInt("threadPool")) != null )
    {
      log_.info("dnInit: setting threadPool to " + intVal );
      if( intVal.intValue() != 1 && intVal.intValue() != 0 )
        	log_.panic("dnInit: threadPool must 1 or 0");
      
      threadPool_ = intVal.intValue() == 1 ;
    }  
    
    if( (intVal=getValueAsInt("threadPerChannel")) != null )
    {
      log_.info("dnInit: setting threadPerChannel to " + intVal );
      if( intVal.intValue() != 1 && intVal.intValue() != 0 )
        	log_.panic("dnInit: threadPerChannel must 1 or 0");
      
      threadPerChannel_ = intVal.intValue() == 1 ;
    }  
    
    if( (intVal=getValueAsInt("poolSize")) != null )
    {
      log_.info("dnInit: setting poolSize to " + intVal);
      poolSize_ = intVal.intValue();
      // Used only by the pool policy, which starts this many threads on the shared queue.
      if( poolSize_ <= 0 )
        log_.panic("dnInit: poolSize must be > 0");
    }
    
    String strVal;
    
    if( (strVal=getValueAsString("prio")) != null )
    {
      log_.info("dnInit: setting prio to " + strVal);
      
      // The names map to the Thread priority constants; every dispatcher thread is created with
      // prio_.
      if( strVal.equals("min") )
        prio_ = Thread.MIN_PRIORITY;
      else if( strVal.equals("norm") )
        prio_ = Thread.NORM_PRIORITY;
      else if( strVal.equals("max") )
        prio_ = Thread.MAX_PRIORITY;
      else
        log_.panic("dnInit: prio must be one of min, norm, max");
    }
    
    // The shared queue is created in every mode; in per-channel mode getQueue returns it only for
    // events addressed to NULL_URL.
    createQueue(iBusURL.NULL_URL);
    
    // Per-request mode starts its own threads and cannot be combined with a pool or per-channel
    // threads.
    if( threadPerRequest_ && ( threadPool_ || threadPerChannel_ ) )
    	log_.panic("dnInit: cannot combine thread policies");
    
    Thread t;
    
    if( threadPerRequest_ )
    {
      log_.info("dnInit: creating a thread per request");
      // Only the first thread is started here; each thread starts a successor when it takes an
      // event, so a thread is waiting for the next event.
      t= new DISPATCH_Thread(this, getQueue(iBusURL.NULL_URL),
                             true, prio_, group_ );
      t.start();
      threads_.put(iBusURL.NULL_URL,t);
    }
    else if( threadPool_ )
    {
      log_.info("dnInit: creating a pool of " + poolSize_ + " threads");
      // All pool threads take from the same queue, so events are handled concurrently and may
      // reach the layer above out of order.
      for(int i=0; i<poolSize_; i++)
      {
        t= new DISPATCH_Thread(this, getQueue(iBusURL.NULL_URL),
                               false, prio_, group_ );
        t.start();
        threads_.put(iBusURL.NULL_URL,t);
      }
    }
    else if(threadPerChannel_ )
    	log_.info("dnInit: creating a thread per channel");
    
    else
    {
      // A single thread handles events one at a time in queue order.
      log_.info("dnInit: creating a single thread");
      
      t= new DISPATCH_Thread(this, getQueue(iBusURL.NULL_URL),
                             false, prio_, group_ );
      t.start();
      threads_.put(iBusURL.NULL_URL,t);
    }
    
    if( below() != null )
    	below().dnInit();
  }
  
  public void dnFlush()
  {
    log_.info("dnFlush: waiting for input queues to drain...");
    
    // Waits until each queue is empty in turn before flushing the layer below.
    Enumeration e = channelQueues_.elements();
    while( e.hasMoreElements() )
    {
      FIFOQueue q = (FIFOQueue) e.nextElement();
      q.waitTillEmpty();
    }
    
    log_.info("dnFlush: done.");
    if( below() != null )
    	below().dnFlush();
  }
  
  public synchronized void dnSubscribe(iBusURL channel)
  throws AlreadySubscribed, CommException
  {
    if( threadPerChannel_ )
    {
      // createQueue panics if the channel already has a queue, so subscribing twice in this mode
      // hits that panic.
      createQueue(channel);
      
      Thread t = new DISPATCH_Thread(this, getQueue(channel),
                                     false, prio_, group_ );
      t.start();
      threads_.put(channel,t);
    }
    
    if( below() != null )
    	below().dnSubscribe(channel);
  }
  
  public synchronized void dnUnsubscribe(iBusURL channel)
  throws NotSubscribed, CommException
  {
    if( threadPerChannel_ )
    {
      // Drain first so queued events are still delivered. terminate wakes the thread, which
      // then ends.
      FIFOQueue q = getQueue(channel);
      // A channel without a queue was never subscribed in this mode.
      if( q == null )
        throw new NotSubscribed(channel.toString());
      q.waitTillEmpty();
      
      DISPATCH_Thread t;
      if( (t =(DISPATCH_Thread) threads_.remove(channel)) != null )
        t.terminate();
      
      // From here on, events arriving for this channel find no queue.
      removeQueue(channel);
    }
    
    if( below() != null )
    	below().dnUnsubscribe(channel);
    
  }
  
  public void upHandleEvent(Event e)
  {
    // The destination selects the queue only in per-channel mode; otherwise getQueue returns the
    // shared queue.
    FIFOQueue qu = getQueue(e.getDestination());
    if( qu == null )
    	log_.panic("upHandleEvent: internal error");
    
    qu.put(e);
    
    // With the default limit of 100, the 101st pending event throttles the layer below, and
    // dnThrottle(true) is called again for each further event while the size stays above the
    // limit. A DISPATCH_Thread lifts the throttle when the size drops to the limit or below.
    if( qu.size() > maxPendingEvents_ && below() != null )
    {	
      log_.info("upHandleEvent: throttling incoming messages");
      System.gc();
      
      if( below() != null )
      	below().dnThrottle(true);
      throttling_ = true;
    }
  }
  
  public int getMaxPendingEvents()
  {
    return maxPendingEvents_;
  }
  
  public void setMaxpendingEvents(int m)
  {
    // Also read by each DISPATCH_Thread to decide when to lift the throttle.
    maxPendingEvents_ = m;
  }
  
  public ThreadGroup getThreadGroup()
  {
    return group_;
  }
  
  public boolean isThreadPerRequest()
  {
    return threadPerRequest_;
  }
  
  public boolean isThreadPool()
  {
    return threadPool_;
  }
  
  public int getPoolSize()
  {
    return poolSize_;
  }
  
  protected synchronized FIFOQueue createQueue(iBusURL channel)
  {
    FIFOQueue ret;
    // put returns the earlier queue when the key is already present, which is treated as an
    // internal error.
    if( channelQueues_.put(channel, ret = new FIFOQueue(-1)) != null )
      
      log_.panic("createQueue: internal error for channel " + channel );
    return ret;
  }
  
  protected synchronized void removeQueue(iBusURL channel)
  {
    if( channelQueues_.remove(channel) == null )
    	log_.panic("removeQueue: internal error");
  }
  
  protected synchronized FIFOQueue getQueue(iBusURL channel)
  {
    // Outside per-channel mode, every channel shares the NULL_URL queue.
    if( threadPerChannel_ == false)
      channel = iBusURL.NULL_URL;
    
    return (FIFOQueue) channelQueues_.get(channel);
  }
  
  protected void setThrottling(boolean t)
  {
    throttling_ = t;
  }
  
  protected boolean isThrottling()
  {
    return throttling_;
  }
  
  private boolean threadPerRequest_ = false;
  private boolean threadPool_ = false;
  private boolean threadPerChannel_ = false;
  private int poolSize_ = 5;
  private int maxPendingEvents_ = 100;
  /**
   * Set by upHandleEvent and cleared by a DISPATCH_Thread through setThrottling.
   */
  private boolean throttling_ = false;
  private Hashtable channelQueues_ = new Hashtable();
  private FIFOQueue queue_ = new FIFOQueue(-1);
  private int prio_ = Thread.NORM_PRIORITY;
  private ThreadGroup group_ = new ThreadGroup("DISPATCH");
  /**
   * dnUnsubscribe looks up a channel's thread here in order to terminate it.
   */
  private Hashtable threads_ = new Hashtable();
  
  final static Log log_ = new Log("DISPATCH", true);
}
