package iBus.util;

import iBus.ChannelMember;
import iBus.Log;
import iBus.Membership;
import iBus.Posting;
import iBus.Receiver;
import iBus.View;
import iBus.iBusURL;

import java.io.Serializable;

/**
 * A ListenerReceiver registers for push/pull notifications and performance
 * monitors message notifications. The use of ListenerReceivers is limited to
 * this package.
 */
class ListenerReceiver implements Receiver, Membership {

    /**
     * Create a ListenerReceiver that prints ListenerReceiver messages on
     * STDERR use with the listener and talker classes.
     * @param quiet if true, only statistics are printed
     * @param sleepMsec msec to sleep in dispatchPush
     */
    protected ListenerReceiver(boolean quiet, int sleepMsec) { 
	quiet_ = quiet; 
	sleepMsec_ = sleepMsec;
    }
    
    public void dispatchPush(iBusURL source, Posting p) {
	numReceived_++;
	if (!quiet_) {
	    // Object 1 is expected to hold an Integer sequence number, as talker sets it. Any other
	    // type throws ClassCastException.
	    int count = (Integer) p.getObject(1);
	    System.err.println("got a posting from " + source + 
			       ": seq = " + count);
	    System.err.flush();
	}
	// A statistics line is printed once every count_ (100) postings, whether or not quiet is set.
	if (numReceived_ % count_ == 0) {
	    System.err.println("listener: got " + count_ + " postings");
	}
	// Sleeping here delays the return to the caller of dispatchPush, which imitates a slow
	// receiver.
	if (sleepMsec_ > 0) {
	    try {
		Thread.sleep(sleepMsec_);
	    } catch (Exception e) {}
	}
    }
      
    public Posting dispatchPull(iBusURL channel, Posting request) {
	numReceived_++;
	if (numReceived_ % count_ == 0) {
	    System.err.println("perf_listener: got " + count_ + " postings.");
	}
	// The request itself is returned as the reply.
	return request;
    }

    public void error(iBusURL url, String details) {
	log_.panic("ListenerReceiver error: " + details);
    }

    /**
     * This receiver keeps no state, so there is nothing to hand over.
     */
    public Serializable getState(iBusURL channel) {
	System.err.println("**** ListenerReceiver.getState called");
	return null;
    }

    public void setState(iBusURL channel, Serializable state) {
	System.err.println("**** ListenerReceiver.setState setState");
    }

    public void viewChange(View newView) {
	System.err.println("**** ListenerReceiver.viewChange for channel "
			   + newView.getChannel());
	System.err.println("**** ListenerReceiver.viewChange. Members("
			   + newView.getMembers().length + "):");
	for (int i = 0; i < newView.getMembers().length; i++) {
	    ChannelMember m = newView.getMembers()[i];
	    System.err.println("****     " + m.getURL().getAddress() + 
			       (m.isListener() ? " listener " : " ") +
			       (m.isTalker() ? " talker" : ""));
	}
    }

    static Log log_ = new Log("listener");

    private boolean quiet_;
    private int sleepMsec_;
    private static final int count_ = 100;
    private int numReceived_;
}
