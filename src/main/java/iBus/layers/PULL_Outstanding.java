/*
 * Holds one pending pull request: its context, channel, creation time and the replies gathered for
 * it. The requesting thread blocks in waitForReply, while the event thread adds replies and
 * signals. The timeout detector signals stale entries using the creation time.
 */
package iBus.layers;

import iBus.MessageEvent;
import iBus.PullContext;
import iBus.iBusURL;

import java.util.Vector;

// pull requests ------------------------------

class PULL_Outstanding {

    protected PULL_Outstanding (PullContext pctx, iBusURL channel) {
	pullContext_ = pctx;
	channel_ = channel;
	timeStamp_ = System.currentTimeMillis();
    }

    protected synchronized void waitForReply() {
	// A reply added before the caller arrives would otherwise leave it waiting for a notify that
	// already happened.
	if (replies_.size() > 0) {
	    return;
	}
	try {
	    wait(); 
	} catch (Exception e) {
	    PULL.log_.panic ("suspendCaller: " + e);
	}
    }

    protected synchronized void signalReply() {
	notifyAll();
    }
    
    protected synchronized void addReply(MessageEvent msg) {
	replies_.addElement(msg);
    }

    protected synchronized MessageEvent[] getReplies() {
	// Copies into a fresh array, so later additions do not change what the caller got.
	MessageEvent[] replyMsgs = 
	    new MessageEvent[replies_.size()];
	for (int i=0;i<replies_.size();i++) {
	    replyMsgs[i] = (MessageEvent)replies_.elementAt(i);
	}
	return replyMsgs;
    }

    protected iBusURL getChannel() { return channel_; }

    protected String getSenderID() { 
	return pullContext_.getSenderID(); 
    }

    protected long getTimeStamp() { return timeStamp_; }

    private PullContext pullContext_;
    private Vector replies_     = new Vector();
    private iBusURL channel_;
    private long timeStamp_;
}
