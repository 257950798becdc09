/*
 * Runs two stacks with the same layer string in one JVM: one registers as talker and the other
 * subscribes. The tests check multicast delivery until unsubscribe, and a push to a stack's own
 * unicast URL. They also check that dispose ends the receiver threads that a subscribe starts,
 * found by thread name.
 */
package iBus.layers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import iBus.Posting;
import iBus.RecordingReceiver;
import iBus.Stack;
import iBus.iBusURL;

import java.util.Vector;

import org.junit.Test;

/** Two Unreliable stacks (DISPATCH:IPMCAST) in one JVM. */
public class IPMCASTTest {

    @Test
    public void subscriberGetsPushesUntilItUnsubscribes() throws Exception {
	iBusURL ch = new iBusURL("ibus://224.1.2.4:7101/ipmcast");
	Stack talker = new Stack("Unreliable"), listener = new Stack("Unreliable");
	try {
	    RecordingReceiver rcv = new RecordingReceiver();
	    listener.subscribe(ch, rcv);
	    talker.registerTalker(ch);
	    byte[] payload = { 1, 2, 3 };
	    for (int i = 0; i < 3; i++) {
		talker.push(ch, RecordingReceiver.posting(payload, i));
	    }
	    // With no ordering layer in this string, the test checks only the count and the contents
	    // of the posting at index 2.
	    assertEquals(3, rcv.waitFor(3, 5000));
	    Posting p = (Posting) rcv.postings.elementAt(2);
	    assertArrayEquals(payload, (byte[]) p.getObject(0));
	    // Each delivered posting names the talker stack's URL as its sender.
	    assertEquals(talker.getStackURL(), p.getSender());

	    listener.unsubscribe(ch, rcv);
	    talker.push(ch, RecordingReceiver.posting(payload, 3));
	    // After unsubscribe, a fourth push must not arrive: waitFor still returns 3 after 500 ms.
	    assertEquals(3, rcv.waitFor(4, 500));
	} finally {
	    talker.dispose();
	    listener.dispose();
	}
    }

    @Test
    public void datagramToTheStackURLReachesTheStack() throws Exception {
	Stack talker = new Stack("Unreliable"), listener = new Stack("Unreliable");
	try {
	    // Each stack has its own unicast URL.
	    iBusURL url = listener.getStackURL();
	    assertFalse(url.isMulticastURL());
	    assertFalse(url.equals(talker.getStackURL()));
	    RecordingReceiver rcv = new RecordingReceiver();
	    // Subscribing to its own stack URL lets the listener receive datagrams sent straight to
	    // it.
	    listener.subscribe(url, rcv);
	    talker.registerTalker(url);
	    talker.push(url, RecordingReceiver.posting("direct", 0));
	    assertEquals(1, rcv.waitFor(1, 5000));
	} finally {
	    talker.dispose();
	    listener.dispose();
	}
    }

    @Test
    public void disposeEndsTheReceiverThreads() throws Exception {
	// Threads of other stacks that are still alive are taken out by comparing against this
	// snapshot.
	Vector before = receiverThreads();
	Stack stack = new Stack("Unreliable");
	stack.subscribe(new iBusURL("ibus://224.1.2.5:7102/ipmcast"), new RecordingReceiver());
	Vector mine = receiverThreads();
	mine.removeAll(before);
	// One subscription on a new stack starts two threads with the receiver-thread name.
	assertEquals(2, mine.size());
	stack.dispose();
	for (int i = 0; i < mine.size(); i++) {
	    Thread t = (Thread) mine.elementAt(i);
	    // Each thread gets up to 5 s to end after dispose.
	    t.join(5000);
	    assertFalse(t.isAlive());
	}
    }

    private Vector receiverThreads() {
	Vector v = new Vector();
	// activeCount is only an estimate, so 10 spare slots are added; enumerate fills as many as fit
	// and returns how many it filled.
	Thread[] all = new Thread[Thread.activeCount() + 10];
	int count = Thread.enumerate(all);
	for (int i = 0; i < count; i++) {
	    if (all[i].getName().startsWith("IPMCAST.ReceiverThread")) v.addElement(all[i]);
	}
	return v;
    }
}
