package iBus;

import java.util.Vector;

/** A thread-safe first-in first-out queue. get() waits for an
 * element; a bounded queue makes put() wait for room.
 */
public class FIFOQueue {

    /** @param maxSize the most elements held, or -1 for no bound. */
    public FIFOQueue(int maxSize) {
	maxSize_ = maxSize;
    }

    /** Appends an element, waiting while a bounded queue is full. */
    public synchronized void put(Object o) {
	while (maxSize_ >= 0 && elements_.size() >= maxSize_) {
	    waitHere();
	}
	elements_.addElement(o);
	notifyAll();
    }

    /** Removes and returns the first element, waiting for one. */
    public synchronized Object get() {
	while (elements_.size() == 0) {
	    waitHere();
	}
	Object o = elements_.firstElement();
	elements_.removeElementAt(0);
	notifyAll();
	return o;
    }

    public synchronized int size() {
	return elements_.size();
    }

    /** Waits until the queue is empty. */
    public synchronized void waitTillEmpty() {
	while (elements_.size() > 0) {
	    waitHere();
	}
    }

    private void waitHere() {
	try {
	    wait();
	} catch (InterruptedException e) {
	    log_.warn("wait: " + e);
	}
    }

    private int maxSize_;
    private Vector elements_ = new Vector();

    static Log log_ = new Log("FIFOQueue");
}
