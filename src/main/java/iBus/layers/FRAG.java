package iBus.layers;

import iBus.Event;
import iBus.Log;
import iBus.MessageEvent;
import iBus.ProtocolObject;
import iBus.exception.CommException;
import iBus.exception.NotRegistered;
import iBus.iBusURL;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Splits each message into fragments of at most fragSize_ bytes and
 * puts the message together again on the receiving side.
 * <p>
 * A fragment holds a chunk with the length and the bytes (read back by
 * SenderQueue), and FRAG's mark, written after it and so read first:
 * the number of the fragment in its message and whether it is the last.
 * The layers below must deliver a sender's fragments in order (FIFO).
 */
public class FRAG extends ProtocolObject {

    public FRAG() {
	super("FRAG");
    }

    public void dnInit() {
	checkNameValueList("");
	if (below() != null) {
	    below().dnInit();
	}
    }

    /** Packs msg and pushes its bytes down as fragments. */
    public synchronized void dnPush(iBusURL channel, MessageEvent msg)
	throws CommException, NotRegistered {
	try {
	    msg.pack();
	} catch (IOException e) {
	    log_.warn("dnPush: msg.pack failed: " + e);
	    throw new CommException(e.toString());
	}
	int size = msg.outSize();
	int fragNo = 0;
	for (int off = 0; fragNo == 0 || off < size; off += fragSize_, fragNo++) {
	    int len = Math.min(fragSize_, size - off);
	    MessageEvent frag = new MessageEvent(channel, getStack());
	    try {
		// one block of the stream holds the length and the bytes
		ObjectOutputStream out = frag.outStream();
		out.writeInt(len);
		out.write(msg.outData(), off, len);
		out = frag.outStream();
		out.writeInt(fragNo);
		out.writeBoolean(off + len >= size);
	    } catch (IOException e) {
		log_.warn("dnPush: cannot write fragment: " + e);
		throw new CommException(e.toString());
	    }
	    log_.junk("dnPush: fragment " + fragNo + " of " + len + " bytes");
	    if (below() != null) {
		below().dnPush(channel, frag);
	    }
	}
    }

    /** Collects a sender's fragments on a channel and passes the whole
     * message up once its last fragment is in. A message whose first
     * fragments are missing is dropped.
     */
    public void upHandleEvent(Event event) {
	if (event.id() != 2) {
	    if (above() != null) {
		above().upHandleEvent(event);
	    }
	    return;
	}
	MessageEvent frag = (MessageEvent) event;
	int fragNo;
	boolean last;
	try {
	    ObjectInputStream in = frag.inStream();
	    fragNo = in.readInt();
	    last = in.readBoolean();
	} catch (IOException e) {
	    log_.warn("upHandleEvent: cannot read fragment mark: " + e);
	    return;
	}
	String key = frag.getSender() + " " + frag.getDestination();
	SenderQueue q;
	synchronized (this) {
	    if (fragNo == 0) {
		queues_.put(key, new SenderQueue(this));
	    }
	    q = (SenderQueue) queues_.get(key);
	    if (q == null || q.size() != fragNo) {
		log_.warn("upHandleEvent: dropping fragment " + fragNo + " from " +
			  frag.getSender() + ": its message is incomplete");
		queues_.remove(key);
		return;
	    }
	    q.appendFragment(frag);
	    if (!last) {
		return;
	    }
	    queues_.remove(key);
	}
	q.assembleMessage();
    }

    /** Most bytes of a message in one fragment: with its length they
     * fill one 1024-byte block of the fragment's stream. */
    protected int fragSize_ = 1020;

    /** sender and channel -> SenderQueue */
    private Hashtable queues_ = new Hashtable();

    static final Log log_ = new Log("FRAG", true);
}
