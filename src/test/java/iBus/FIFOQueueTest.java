/*
 * Checks FIFOQueue across threads: a producer thread puts 1000 Integers while the test thread
 * takes them and expects put order, and waitTillEmpty must block until a slow consumer thread has
 * drained five elements.
 */
package iBus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FIFOQueueTest {

    @Test(timeout = 10000)
    public void elementsLeaveInOrderBetweenThreads() throws Exception {
	final FIFOQueue q = new FIFOQueue(-1);
	Thread producer = new Thread() {
		public void run() {
		    for (int i = 0; i < 1000; i++) q.put(new Integer(i));
		}
	    };
	producer.start();
	for (int i = 0; i < 1000; i++) {
	    assertEquals(new Integer(i), q.get());
	}
    }

    @Test(timeout = 10000)
    public void waitTillEmptyReturnsOnceDrained() throws Exception {
	final FIFOQueue q = new FIFOQueue(-1);
	for (int i = 0; i < 5; i++) q.put(new Integer(i));
	Thread consumer = new Thread() {
		public void run() {
		    for (int i = 0; i < 5; i++) {
			// The 20 ms pause before each get keeps elements queued when waitTillEmpty is called.
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			q.get();
		    }
		}
	    };
	consumer.start();
	q.waitTillEmpty();
	assertEquals(0, q.size());
    }
}
