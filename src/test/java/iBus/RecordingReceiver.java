package iBus;

import java.util.Vector;

/** Test helper: records the postings and views a stack delivers and,
 * like the listener's receiver, answers a pull request with the request. */
public class RecordingReceiver implements Receiver, Membership {

    public Vector postings = new Vector();
    public Vector views = new Vector();

    public synchronized void dispatchPush(iBusURL des, Posting p) {
	postings.addElement(p);
	notifyAll();
    }

    public synchronized Posting dispatchPull(iBusURL des, Posting p) {
	postings.addElement(p);
	notifyAll();
	return p;
    }

    public void error(iBusURL des, String msg) { }

    public synchronized void viewChange(View v) {
	views.addElement(v);
	notifyAll();
    }

    /** Waits up to msec until there are n postings; returns how many there are. */
    public synchronized int waitFor(int n, long msec) throws InterruptedException {
	long end = System.currentTimeMillis() + msec;
	while (postings.size() < n && System.currentTimeMillis() < end) {
	    wait(Math.max(1, end - System.currentTimeMillis()));
	}
	return postings.size();
    }

    /** Waits up to msec for a view in which member is (or is not) a talker. */
    public synchronized View waitForView(iBusURL member, boolean talker, long msec)
	throws InterruptedException {
	long end = System.currentTimeMillis() + msec;
	for (int seen = 0; System.currentTimeMillis() < end; ) {
	    for (; seen < views.size(); seen++) {
		View v = (View) views.elementAt(seen);
		if (v.containsTalker(member) == talker) return v;
	    }
	    wait(Math.max(1, end - System.currentTimeMillis()));
	}
	return null;
    }

    /** A posting of the payload and a sequence number, as talker sends. */
    public static Posting posting(java.io.Serializable payload, int seq) {
	Posting p = new Posting();
	p.setLength(2);
	p.setObject(0, payload);
	p.setObject(1, new Integer(seq));
	return p;
    }

    public int seq(int i) {
	return ((Integer) ((Posting) postings.elementAt(i)).getObject(1)).intValue();
    }
}
