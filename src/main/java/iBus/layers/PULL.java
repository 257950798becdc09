/*
 * Lets a caller send a request on a channel and block until replies come back, on top of the layer
 * below that only pushes messages. dnPull writes a PullContext holding a unique sender ID into the
 * request, records it in outstanding_, and waits first for a listener and then for a reply. On the
 * replying side, dnPullReply writes the same context into the reply and pushes it to the
 * requester's reply channel. upHandleEvent matches incoming replies to outstanding_ by sender ID,
 * and a daemon thread in run() wakes callers whose waits exceed the timeout. dnInit must run
 * first, since it creates the reply channel and starts that thread.
 */
package iBus.layers;

import iBus.Event;
import iBus.Log;
import iBus.MessageEvent;
import iBus.ProtocolObject;
import iBus.PullContext;
import iBus.View;
import iBus.exception.CommException;
import iBus.exception.NotRegistered;
import iBus.exception.NotSubscribed;
import iBus.exception.iBusException;
import iBus.iBusURL;
import iBus.iBusURLFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class PULL extends ProtocolObject implements Runnable {
	
    public PULL() {
	super("PULL");
    }

    public synchronized void dnInit() {

	// An explicit timeout replaces the 20000 ms default, and a value of zero or less is reported
	// through panic.
	checkNameValueList("timeout");
	
	Integer i;
	if ((i=getValueAsInt("timeout")) != null) {
	    log_.info ("dnInit: setting timeout to " + i.intValue() + " milliseconds");
	    if (i.intValue() <= 0) {
		log_.panic ("dnInit: timeout must be > 0");
	    }
	    timeout_ = i;
	}
	
	if (below() != null) {
	    below().dnInit();
	}

	try {
	    // The reply channel is built from this stack's own address and port, so repliers can push
	    // straight back to this instance.
	    replyChannel_ = iBusURLFactory.create ("iBus.layers.PULL", "0.5", "/replies", 
			   getStack().getStackURL().getAddress(),
		    	   getStack().getStackURL().getPort());
	    if (below() != null) {    
	      below().dnSubscribe(replyChannel_);     	    // this could cause trouble if actual IP and port are changed by the transport layer
	      below().dnRegisterTalker(replyChannel_);
	    }
	} catch (iBusException e) {
	    log_.panic ("dnInit: cannot subscribe or register to " +
			replyChannel_ + ": " + e);
	}
	
	// The detector is a daemon thread, so it does not keep the JVM alive after the stack stops.
	if (useTimeout_) {
	    log_.info ("dnInit: doing timeout decetion. Timeout: " + timeout_ + " msec");
	    timeoutThread_ = new Thread (this, "timeout detector");
	    timeoutThread_.setPriority (Thread.NORM_PRIORITY);
	    timeoutThread_.setDaemon (true);
	    timeoutThread_.start();	
	}
    }
    
    public void dnTerminate() {
	log_.info ("dnTerminate");
	// run() loops only while timeoutThread_ still names it, so clearing the field stops it after
	// its current sleep.
	timeoutThread_ = null;		// ends the timeout detector
	
	try {
	    if (below() != null) {
		below().dnUnsubscribe(replyChannel_);
		below().dnUnregisterTalker(replyChannel_);
	    }
	} catch (iBusException e) {
	    log_.panic ("dnTerminate: cannot unsubscribe or unregister to " +
			replyChannel_ + ": " + e);
	}

	if (below() != null) {
	    below().dnTerminate();
	}
    }
    

    public MessageEvent[] dnPull (iBusURL channel, MessageEvent msg) 
	throws CommException, NotRegistered {

	PullContext pctx;
	// The lock makes each sequence number unique across calling threads; for example, seqNum_ 7 on
	// thread "main" gives the sender ID "7:main".
	synchronized(this) {
	    pctx = new PullContext (Integer.toString(seqNum_++) + ":" +
		    Thread.currentThread().getName(),
				    replyChannel_);
	}
	
	log_.info ("dnPull: channel: " + channel);

	try {
	    // The receiver reads this context back from the message stream, as upHandleEvent does for
	    // replies; if writing fails, nothing is recorded and the caller gets an empty array.
	    ObjectOutputStream out = new ObjectOutputStream (msg.outStream());
	    out.writeObject (pctx);
	    out.flush();
	} catch (IOException e) {
	    log_.warn ("dnPull: writeObject(PullContext) failed: " + e);
	    return new MessageEvent[0];
	}

	
	PULL_Outstanding outst;
	// Hashtable.put returns the previous entry, so a non-null result means the sender ID was
	// already in use.
	if ((outstanding_.put (pctx.getSenderID(), 
			       outst=new PULL_Outstanding (pctx, channel)) != null)) {
	    // an outstanding object with same sender id cannot exist
	    log_.panic ("dnPull: PULL_Outstanding already exists. Internal error");
	}

	msg.setMsgType (MessageEvent.tPullRequest);
	
	PULL_ViewContext vc = (PULL_ViewContext)lastView_.get (channel);
	if (vc == null) {
	    lastView_.put (channel, vc = new PULL_ViewContext(new View()));
	} else { 
	    // Restamping also clears the timed-out flag, so the detector measures only this call's
	    // wait.
	    vc.timeStamp();
	}

	
	if (vc.numListeners() == 0) {
	    log_.info ("dnPull: no listeners on channel. Waiting...");
	    // bounded, as the resume may come before the wait, or vc may
	    // leave lastView_, where the timeout detector no longer sees it
	    vc.suspendCaller(2 * timeout_);
	    // An empty result comes back only when the detector set the flag. A wake from a view
	    // change, or the bounded wait running out without the flag, goes on to push.
	    if (vc.isTimedOut() && useTimeout_) { 
		log_.info("dnPull: did not find a listener");
		outstanding_.remove(pctx.getSenderID());
		return new MessageEvent[0];
	    } else {
		log_.info("dnPull: Found a listener");
	    }
	} else {
	    log_.info ("dnPull: number of listneres on " + channel + ": " +
		       vc.numListeners());
	}

	dnPush (channel, msg);

	log_.info("dnPull: waiting for reply " + pctx.getSenderID() + ": "
		  + outst);
	// This returns at once if a reply already arrived. Otherwise it returns on the first signal,
	// whether from a reply, the detector or an idle channel.
	outst.waitForReply();
	log_.info("dnPull: got reply " + pctx.getSenderID());

	
	if (outstanding_.remove(pctx.getSenderID()) == null) {
	    log_.panic ("dnPull: cannot remove outstanding object for " +
			channel + ". Internal error");
	}

	// Holds only the replies gathered by the time the caller woke, and is empty after a timeout.
	return outst.getReplies();

    }
     

    public synchronized void dnPullReply (MessageEvent replyMsg, 
				       PullContext pctx, 
				       MessageEvent reqMsg) 
	throws CommException {

	replyMsg.setMsgType (MessageEvent.tPullReply);
	log_.info("dnPullReply: channel: " + pctx.getReplyChannel());
	
	try {
	    ObjectOutputStream out = new ObjectOutputStream(replyMsg.outStream());
	    out.writeObject (pctx);
	    out.flush();
	} catch (Exception e) {
	    throw new CommException(e.toString());
	}
       
	try {
	    if (below() != null && 
		!regReplyChannels_.containsKey(pctx.getReplyChannel())) {
		log_.info ("dnPullReply: registering for " + pctx.getReplyChannel()); 
		try {
		    below().dnRegisterTalker (pctx.getReplyChannel());
		} catch (Exception e) {
		    log_.warn ("dnPullReply: " + e);
		}
		regReplyChannels_.put (pctx.getReplyChannel(), pctx.getReplyChannel());
	    }
	} catch (Exception e) {
	    log_.warn ("dnPullReply: dnRegisterTalker failed: " + e);
	}

	try {
	    if (below() != null) {
		below().dnPush (pctx.getReplyChannel(), replyMsg);
	    }
	} catch (NotRegistered e) {
	    log_.panic ("dnPullReply: " + e);
	}
    }

    public synchronized void dnUnsubscribe (iBusURL channel) 
	throws NotSubscribed, CommException {

	// Dropping the view context makes the next dnPull on this channel start with a fresh one.
	lastView_.remove (channel);
	if (below() != null) {
	    below().dnUnsubscribe (channel);
	}
    }

    public synchronized void dnUnregisterTalker (iBusURL channel) 
	throws NotRegistered, CommException {

	lastView_.remove (channel);
	if (below() != null) {
	    below().dnUnregisterTalker (channel);
	}
    }

    public void upHandleEvent (Event event) {

	switch (event.id()) {
	case 2: {

	    MessageEvent msg = (MessageEvent)event;
	    PullContext pctx = null;

	    // Pull replies are consumed here and never passed above. A reply whose sender ID is no
	    // longer outstanding, for example after a timeout, is dropped.
	    if (msg.getMsgType() == MessageEvent.tPullReply) {
		try {
		    ObjectInputStream is = new ObjectInputStream(msg.inStream());
		    is.setObjectInputFilter(MessageEvent.filter_);
		    pctx = (PullContext)is.readObject();
		} catch (Exception e) {
		    log_.warn ("upHandleEvent: pull reply: " + e);
		    return;
		}
		
		PULL_Outstanding outst;
		if ((outst = (PULL_Outstanding)outstanding_.get(pctx.getSenderID())) == null) {
		    log_.junk("upHandleEvent: cannot locate PULL_Outstanding for " +
			       pctx.getSenderID());
		    return;
		}
		
		log_.junk("upHandleEvent: got reply for " + pctx.getSenderID() + ", seq: " + msg.getSeqNum());
		
		// Adding and signalling under outst's lock, which waitForReply also holds, means a reply
		// cannot fall between its size check and its wait.
		synchronized (outst) {
		    outst.addReply (msg);
		    outst.signalReply();
		}
		return;
	    } 

	    if (msg.getMsgType() == MessageEvent.tPullRequest) {
		log_.junk ("upHandleEvent: got pull request from " +
			   event.getSender());
	    }
	} 
	break;

	case 8: {
	    View v=(View)event;
	    iBusURL channel = v.getChannel();
	    log_.info ("upHandleEvent: got View change for channel " + 
		       channel);

	    // View changes for this layer's own reply channel stop here and are not forwarded.
	    if (v.getChannel().equals (replyChannel_)) {
		return;
	    }

 	    PULL_ViewContext oldVctx;
	    // The new view replaces the old context. Only a drop from some listeners to none ends the
	    // outstanding requests on the channel; any other change just wakes a dnPull waiting on the
	    // old context.
	    oldVctx = (PULL_ViewContext)lastView_.put (channel, new PULL_ViewContext(v));

	    /* Hard timeout for PULL call:
	       if a channel becomes idle (no listeners), then terminate the call */
	    if  (v.numListeners() == 0 && oldVctx != null && 
		 oldVctx.numListeners() > 0) {
		// no more listeners
		Enumeration e = outstanding_.elements();
		while (e.hasMoreElements()) {
		    PULL_Outstanding outst = (PULL_Outstanding)e.nextElement();
		    if (outst.getChannel().equals(channel)) {
			log_.info ("upHandleEvent: no more listeners on " +
				   channel + ". Request timed out");
			outst.signalReply();
		    }
		}
		break;

	    } else if (oldVctx != null) {
	    	oldVctx.resumeCaller();
	    }
	}
	break;
	    
	default: break;
	}

	// Every event that reaches this point goes to the layer above, including pull requests and
	// other view changes.
	if (above() != null) {
	    above().upHandleEvent (event);
	}
    }

    // timeout detector; ends when timeoutThread_ no longer names it
    public void run() {
	Enumeration e;
	while (timeoutThread_ == Thread.currentThread()) {
	    // Time out outstanding pull requests that got no reply in time
	    e = outstanding_.elements();
	    while (e.hasMoreElements()) {
		long now = System.currentTimeMillis();		
		PULL_Outstanding outst = (PULL_Outstanding)e.nextElement();
		log_.junk ("comparing outst " + 
		    (outst.getTimeStamp() + timeout_) + 
		    " with " + now);

		// For example, a request stamped at 1000 with the 20000 ms timeout is signalled on the
		// first pass after 21000. It is signalled again on each pass until dnPull removes it.
		if (outst.getTimeStamp() + timeout_ < now) {
		    log_.info ("run: pull request for channel " + 
			    outst.getChannel() + " timed out. Timeout: " +
			    timeout_ + " msec. Seq num: " + outst.getSenderID());
		    outst.signalReply();
		}
	    }

	    // Time out pull calls which block for longer than the timeout,
	    // waiting for a listener
	    e=lastView_.elements();
	    while (e.hasMoreElements()) {
		long now = System.currentTimeMillis();
		PULL_ViewContext vctx = (PULL_ViewContext)e.nextElement();
		// A context's stamp comes from its creation or the last dnPull on the channel. The flag
		// makes the waiting dnPull give up rather than push.
		if (vctx.getTimeStamp() + timeout_ < now) {
		    vctx.setTimedOut (true);
		    vctx.resumeCaller();
		}
	    }


	    try {
		// Passes run every quarter timeout, 5000 ms by default, so a timeout can be noticed up to
		// that much after its deadline.
		Thread.sleep(timeout_/4);
	    } catch (Exception ex) {
		log_.warn("run: sleep: " + ex);
	    }	
	}
    }

    public int getTimeout() { return timeout_; }

    public void setTimeout(int t) {
	// The new value is used by the detector's next pass and by later listener waits.
	timeout_ = t; 
    }

    
    /**
     * Keyed by sender ID; entries live from dnPull's registration until it returns.
     */
    private Hashtable outstanding_ = new Hashtable();     // pull reqeusts
    private Hashtable lastView_    = new Hashtable();     // contains PULL_ViewContext object;for all channels with listeners;
							  // PULL_ViewContext can be a dummy
    private iBusURL replyChannel_;                      // own reply channel
    /**
     * Reply channels of other requesters for which talker registration was already attempted.
     */
    private Hashtable regReplyChannels_ = new Hashtable();
    private boolean useTimeout_ = true;                   // hard timeout
    private int timeout_ = 20000;                         // 20 seconds
    /**
     * Volatile so the detector sees the null written by dnTerminate on another thread.
     */
    private volatile Thread timeoutThread_;
    private int seqNum_;                                  // private sequence num

    static Log log_ = new Log("PULL", true);
}
