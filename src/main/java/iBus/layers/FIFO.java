package iBus.layers;

import iBus.ChannelMember;
import iBus.Event;
import iBus.Log;
import iBus.LostMessage;
import iBus.MessageEvent;
import iBus.ProtocolObject;
import iBus.View;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Delivers each sender's messages on a channel once each and in
 * sequence number order. The first message seen from a sender fixes
 * where its sequence starts; a later one is held until the gap before
 * it fills; an earlier or repeated one is dropped. A LostMessage skips
 * its range and releases what was held behind it. A sender that is no
 * longer a talker in the channel's view is forgotten.
 */
public class FIFO extends ProtocolObject {

    public FIFO() {
	super("FIFO");
    }

    public void dnInit() {
	checkNameValueList("");
	if (below() != null) {
	    below().dnInit();
	}
    }

    public synchronized void upHandleEvent(Event event) {
	switch (event.id()) {
	case 2: {
	    MessageEvent msg = (MessageEvent) event;
	    String key = msg.getSender() + " " + msg.getDestination();
	    long seq = msg.getSeqNum();
	    Long next = (Long) next_.get(key);
	    if (next == null) {
		next = new Long(seq);
	    }
	    if (seq < next.longValue()) {
		log_.junk("upHandleEvent: dropping repeated message " + seq +
			  " from " + msg.getSender());
		return;
	    }
	    Hashtable held = held(key);
	    held.put(new Long(seq), msg);
	    release(key, next.longValue());
	    return;
	}
	case 7: {
	    // the lost range is held as the LostMessage itself, which
	    // release() skips over
	    LostMessage lm = (LostMessage) event;
	    String key = lm.getSender() + " " + lm.getChannel();
	    Long next = (Long) next_.get(key);
	    long start = (next == null) ? lm.getFromSeq() : next.longValue();
	    log_.info("upHandleEvent: skipping lost messages " + lm.getFromSeq() +
		      " to " + lm.getToSeq() + " from " + lm.getSender());
	    Hashtable held = held(key);
	    for (long i = Math.max(start, lm.getFromSeq()); i <= lm.getToSeq(); i++) {
		if (!held.containsKey(new Long(i))) {
		    held.put(new Long(i), lm);
		}
	    }
	    release(key, start);
	}
	break;
	case 8: {
	    // a talker that left the view starts afresh when it comes back
	    View v = (View) event;
	    String channel = " " + v.getChannel();
	    Hashtable talkers = new Hashtable();
	    ChannelMember[] members = v.getMembers();
	    for (int i = 0; i < members.length; i++) {
		if (members[i].isTalker()) {
		    talkers.put(members[i].getURL() + channel, members[i]);
		}
	    }
	    for (Enumeration e = next_.keys(); e.hasMoreElements(); ) {
		String key = (String) e.nextElement();
		if (key.endsWith(channel) && !talkers.containsKey(key)) {
		    log_.info("upHandleEvent: forgetting " + key);
		    next_.remove(key);
		    held_.remove(key);
		}
	    }
	}
	break;
	default:
	break;
	}
	if (above() != null) {
	    above().upHandleEvent(event);
	}
    }

    /** Passes up the held messages from seq on, as long as they are
     * consecutive, and records the next one expected. */
    private void release(String key, long seq) {
	Hashtable held = held(key);
	Event e;
	while ((e = (Event) held.remove(new Long(seq))) != null) {
	    seq++;
	    if (e.id() == 2 && above() != null) {
		above().upHandleEvent(e);
	    }
	}
	next_.put(key, new Long(seq));
    }

    private Hashtable held(String key) {
	Hashtable held = (Hashtable) held_.get(key);
	if (held == null) {
	    held_.put(key, held = new Hashtable());
	}
	return held;
    }

    /** sender and channel -> next sequence number expected */
    private Hashtable next_ = new Hashtable();

    /** sender and channel -> Hashtable[seq, held MessageEvent or LostMessage] */
    private Hashtable held_ = new Hashtable();

    static final Log log_ = new Log("FIFO", true);
}
