/*
 * Tracks the last known view of a channel so dnPull can wait for a listener. A caller blocks in
 * suspendCaller. A view change or the detector wakes it, and the detector first sets the timed-out
 * flag.
 */
package iBus.layers;

import iBus.View;

// view context of a channel --------------------------------

class PULL_ViewContext 
{	    
    protected PULL_ViewContext(View view) {
	view_ = view;
	timeStamp_ = System.currentTimeMillis();
    }
    
    protected int numListeners() {
	return (view_ == null) ? 0 : view_.numListeners();
    }
    
    /**
     * A bounded wait, so the caller returns even if no resume arrives.
     */
    protected synchronized void suspendCaller(long msec) {
	try {
	    wait(msec); 
	} catch (Exception e) {
	    PULL.log_.panic ("suspendCaller: " + e);
	}
    }
   
    protected synchronized void resumeCaller() {
	try {
	    notifyAll();
	} catch (Exception e) {
	    PULL.log_.panic ("resumeCaller: " + e);
	}
    }
    
    protected long getTimeStamp() { return timeStamp_; }	
    protected boolean isTimedOut() { return timedOut_; }
    protected void setTimedOut(boolean t) { timedOut_ = t; }
    /**
     * Called when a new dnPull reuses the context, which restarts its clock and clears any earlier
     * timeout.
     */
    protected void timeStamp() { 
	timedOut_ = false;
	timeStamp_ = System.currentTimeMillis(); 
    }

    boolean timedOut_  = false;
    private long timeStamp_;
    private View view_;
}
