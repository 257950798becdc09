package iBus.layers;

import iBus.Event;
import iBus.FIFOQueue;

/**
 * Daemon worker that takes events from one queue and passes them to the layer above DISPATCH.
 */
class DISPATCH_Thread extends Thread
{
  DISPATCH_Thread(DISPATCH disp, FIFOQueue queue, boolean threadPerReq,
                  int prio,
                  ThreadGroup group)
  {
    super(group, "DISPATCH_Thread #" + nextInstance() );
    
    dispatch_ = disp; 
    queue_ = queue; 
    threadPerReq_ = threadPerReq;
    prio_ = prio;
    group_ = group;
    group_.setDaemon(true);
    setDaemon(true);
    setPriority(prio_);
    
    DISPATCH.log_.info("DISPATCH_Thread: created thread: " + getName() );
    
    
  }
  
  private static synchronized int nextInstance()
  {
    return ++ instance_;
  }
  
  void terminate()
  { 
    keepRunning_ = false;
    queue_.put(null);	// wakes the thread if it waits for an event
  }
  
  public void run()
  {
    DISPATCH.log_.info("run: dispatcher thread " + 
                            "started with priority " + getPriority() );
    Event event;
    
    // In per-request mode each thread handles one event and exits. Otherwise it loops until
    // terminate, whose flag is read after an event is handled, or whose null it takes.
    do
    {
      event = (Event) queue_.get();
      if( event == null )
        break;
      
      // in thread-per-request mode a fresh thread waits for the next event
      if( threadPerReq_ )
      {
        Thread t = new DISPATCH_Thread(dispatch_, queue_, threadPerReq_,
                                       prio_, group_);
        t.start();
      }
      
      // Throttling is lifted after an event is taken, once the queue is back within the limit.
      if( queue_.size() <= dispatch_.getMaxPendingEvents() &&
          dispatch_.isThrottling() )
      { 
        DISPATCH.log_.info("run: unthrottling incoming messages");
        dispatch_.dnThrottle( false );
        dispatch_.setThrottling(false);
      }
      
      if( dispatch_.above() != null )
      	dispatch_.above().upHandleEvent(event);
    }
    while( threadPerReq_ == false && keepRunning_ );
    
    DISPATCH.log_.info("run thread terminating");
  }
  
  private DISPATCH dispatch_;
  private FIFOQueue queue_;
  private static int instance_;
  private boolean threadPerReq_;
  private boolean keepRunning_ = true;
  private int prio_;
  private ThreadGroup group_;
}
