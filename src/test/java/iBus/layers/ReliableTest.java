/*
 * Runs a talker stack and a listener stack with the full reliable layer string in one JVM.
 * Intervals and timeouts are short, so retransmission, pull timeouts and failure detection finish
 * within each test's waits. connect sets up the listener first, as monitor and subscriber, and
 * only then registers the talker. The stacks are kept in fields so tearDown can dispose them even
 * when a test fails. The tests cover ordered and once-only delivery, fragmentation,
 * re-registration, pull replies and timeouts, recovery from losses below NAK, and views that show
 * roles and a failed member.
 */
package iBus.layers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import iBus.Posting;
import iBus.RecordingReceiver;
import iBus.Stack;
import iBus.View;
import iBus.iBusURL;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** Two stacks of the Reliable layers in one JVM, with short intervals. */
public class ReliableTest {

    /**
     * This NAK part is shared by both layer strings; 200 ms intervals keep heartbeats, idle
     * messages and retransmit requests quick.
     */
    static final String NAK_REACH =
	"NAK(hbinterval=200,idleinterval=200,retrinterval=200):";
    /**
     * REACH gives up on a member after 1500 ms, well inside the 5 s view waits below.
     */
    static final String RELIABLE =
	"DISPATCH:PULL(timeout=1000):FRAG:FIFO:" + NAK_REACH + "REACH(hbeat=200,timeout=1500):IPMCAST";

    private Stack talker, listener;

    @After
    public void tearDown() {
	// the talker first: it waits for the listener's acks
	if (talker != null) talker.dispose();
	if (listener != null) listener.dispose();
    }

    /**
     * Some tests create the talker themselves and never call this, so tearDown checks each field
     * for null.
     */
    private RecordingReceiver connect(iBusURL ch, String listenerQos) throws Exception {
	talker = new Stack(RELIABLE);
	listener = new Stack(listenerQos);
	RecordingReceiver rcv = new RecordingReceiver();
	listener.registerMonitor(ch, rcv);
	listener.subscribe(ch, rcv);
	talker.registerTalker(ch);
	return rcv;
    }

    @Test
    public void pushesArriveOnceAndInOrder() throws Exception {
	iBusURL ch = new iBusURL("ibus://224.1.3.1:7301/reliable");
	RecordingReceiver rcv = connect(ch, RELIABLE);
	for (int i = 0; i < 30; i++) talker.push(ch, RecordingReceiver.posting("x", i));
	assertEquals(30, rcv.waitFor(30, 10000));
	for (int i = 0; i < 30; i++) assertEquals(i, rcv.seq(i));
	// waitFor(31, 500) still returning 30 shows that no duplicate arrives within half a second.
	assertEquals(30, rcv.waitFor(31, 500));
    }

    @Test
    public void postingOfSeveralFragmentsArrivesWhole() throws Exception {
	iBusURL ch = new iBusURL("ibus://224.1.3.2:7302/reliable");
	RecordingReceiver rcv = connect(ch, RELIABLE);
	byte[] big = new byte[5000];
	// Seed 1 makes the 5000 bytes the same on every run.
	new Random(1).nextBytes(big);
	talker.push(ch, RecordingReceiver.posting(big, 0));
	assertEquals(1, rcv.waitFor(1, 10000));
	assertArrayEquals(big, (byte[]) ((Posting) rcv.postings.elementAt(0)).getObject(0));
    }

    @Test
    public void talkerThatRegistersAgainIsHeard() throws Exception {
	iBusURL ch = new iBusURL("ibus://224.1.3.7:7307/reliable");
	RecordingReceiver rcv = connect(ch, RELIABLE);
	talker.push(ch, RecordingReceiver.posting("x", 0));
	assertEquals(1, rcv.waitFor(1, 5000));
	// as talker -r does: NAK numbers the new registration from 0 again
	talker.unregisterTalker(ch);
	talker.registerTalker(ch);
	talker.push(ch, RecordingReceiver.posting("x", 1));
	assertEquals(2, rcv.waitFor(2, 5000));
	// The second posting carries the test's own number 1, so it is the posting pushed after
	// registering again.
	assertEquals(1, rcv.seq(1));
    }

    @Test
    public void pullReturnsTheListenersReply() throws Exception {
	iBusURL ch = new iBusURL("ibus://224.1.3.3:7303/reliable");
	connect(ch, RELIABLE);
	// a second receiver that answers nothing, asked first (last in its Hashtable bucket 10)
	listener.subscribe(ch, new RecordingReceiver() {
		public Posting dispatchPull(iBusURL des, Posting p) { return null; }
		public int hashCode() { return 10; }
	    });
	Posting[] replies = talker.pull(ch, RecordingReceiver.posting("question", 0));
	// The silent receiver's null answer is not counted, so the single reply is RecordingReceiver's
	// echo of the request.
	assertEquals(1, replies.length);
	assertEquals("question", replies[0].getObject(0));
    }

    @Test
    public void pullWaitingForAListenerEndsWhenItsTalkerUnregisters() throws Exception {
	talker = new Stack(RELIABLE);
	final iBusURL ch = new iBusURL("ibus://224.1.3.8:7308/reliable");
	RecordingReceiver mon = new RecordingReceiver();
	talker.registerMonitor(ch, mon);
	talker.registerTalker(ch);
	// PULL has the view without listeners that the pull waits on
	assertNotNull(mon.waitForView(talker.getStackURL(), true, 5000));
	Thread puller = new Thread() {
		public void run() {
		    try { talker.pull(ch, RecordingReceiver.posting("anyone?", 0)); } catch (Exception e) { }
		}
	    };
	// As a daemon, a puller that never returns cannot keep the JVM alive after the test.
	puller.setDaemon(true);
	puller.start();
	// The 300 ms pause lets the pull start waiting before the talker unregisters.
	Thread.sleep(300);
	talker.unregisterTalker(ch);
	puller.join(10000);
	assertFalse(puller.isAlive());
    }

    @Test
    public void pullWithoutListenerTimesOut() throws Exception {
	talker = new Stack(RELIABLE);
	iBusURL ch = new iBusURL("ibus://224.1.3.4:7304/reliable");
	talker.registerTalker(ch);
	long start = System.currentTimeMillis();
	// With no listener, pull returns an empty array when PULL's 1000 ms timeout ends, well under 5
	// s.
	assertEquals(0, talker.pull(ch, RecordingReceiver.posting("anyone?", 0)).length);
	assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void postingsLostBelowNAKArriveOnceAndInOrder() throws Exception {
	iBusURL ch = new iBusURL("ibus://224.1.3.5:7305/reliable");
	// Only the listener's stack places BADNET(lossrate=5) below NAK and SEQCHK above FIFO, so
	// incoming packets are lost under NAK.
	RecordingReceiver rcv = connect(ch, "DISPATCH:PULL:FRAG:SEQCHK:FIFO:" + NAK_REACH +
					"BADNET(lossrate=5):REACH(hbeat=200):IPMCAST");
	for (int i = 0; i < 40; i++) talker.push(ch, RecordingReceiver.posting(new byte[1500], i));
	// This polls every 100 ms for up to 20 s until the newest delivered posting carries 39.
	for (long end = System.currentTimeMillis() + 20000;
	     System.currentTimeMillis() < end; Thread.sleep(100)) {
	    int n = rcv.postings.size();
	    if (n > 0 && rcv.seq(n - 1) == 39) break;
	}
	int n = rcv.postings.size();
	int first = rcv.seq(0);
	// Delivery may begin at 0 or 1, but from there every posting up to 39 must arrive once and in
	// order.
	assertTrue(first <= 1);
	assertEquals(40 - first, n);
	for (int i = 0; i < n; i++) assertEquals(first + i, rcv.seq(i));
    }

    @Test
    public void viewsShowRolesAndLoseAFailedTalker() throws Exception {
	iBusURL ch = new iBusURL("ibus://224.1.3.6:7306/reliable");
	RecordingReceiver rcv = connect(ch, RELIABLE);
	View v = rcv.waitForView(talker.getStackURL(), true, 5000);
	assertNotNull(v);
	assertTrue(v.containsListener(listener.getStackURL()));
	// Old views are cleared, so the next wait sees only views that came after the failure.
	rcv.views.removeAllElements();
	// no goodbye: REACH finds it gone after its timeout
	iBusURL gone = talker.getStackURL();
	talker.dispose();
	// Setting talker to null keeps tearDown from disposing it a second time.
	talker = null;
	// The 5 s wait is longer than REACH's 1500 ms timeout.
	assertNotNull(rcv.waitForView(gone, false, 5000));
    }
}
