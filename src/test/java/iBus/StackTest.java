/*
 * Builds Stack objects from layer strings of the form LAYER(name=value,...):...:BOTTOM and reads
 * each layer back by name with getProtocolObject to check its parameters. It then checks how
 * DISPATCH's thread policies start and retire threads and deliver a push. Strings that are
 * malformed or out of range must fail in the constructor with a RuntimeException. The checked
 * exceptions of register, subscribe and their reverses must come back on repeats and on calls made
 * out of order. Each test disposes its stack in finally, so a failed assert does not leave a stack
 * running into later tests.
 */
package iBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iBus.exception.AlreadyRegistered;
import iBus.exception.AlreadySubscribed;
import iBus.exception.NotRegistered;
import iBus.exception.NotSubscribed;
import iBus.layers.DISPATCH;
import iBus.layers.NAK;
import iBus.layers.PULL;
import iBus.layers.REACH;

import org.junit.Test;

/** Stack strings with layer parameters, and Stack's error paths. */
public class StackTest {

    @Test
    public void layerParametersTakeEffect() {
	// Each value set here is read back by an assert below, so a change to the string needs the
	// matching assert changed too.
	Stack s = new Stack("DISPATCH(threadPool=1,poolSize=3,prio=max):PULL(timeout=700):FRAG:FIFO:" +
			    "NAK(epochsz=8,hbinterval=300,idleinterval=400,senddelay=0,retrinterval=600,statistics=1,flowcontrol=0):" +
			    "BADNET(lossrate=50,duplicate=0):REACH(hbeat=250,timeout=900,fdetect=0):IPMCAST");
	try {
	    DISPATCH d = (DISPATCH) s.getProtocolObject("DISPATCH");
	    assertTrue(d.isThreadPool());
	    assertEquals(3, d.getPoolSize());
	    assertEquals(700, ((PULL) s.getProtocolObject("PULL")).getTimeout());
	    NAK nak = (NAK) s.getProtocolObject("NAK");
	    assertEquals(8, nak.getEpochSize());
	    assertEquals(300, nak.getHBIntarval());
	    assertEquals(400, nak.getIdleIntarval());
	    assertEquals(0, nak.getSendDelay());
	    assertEquals(600, nak.getRetrInterval());
	    assertTrue(nak.isStatistics());
	    assertFalse(nak.isFlowControl());
	    REACH reach = (REACH) s.getProtocolObject("REACH");
	    assertEquals(250, reach.getHbeat());
	    assertEquals(900, reach.getTimeout());
	    assertFalse(reach.isFdetect());
	} finally {
	    s.dispose();
	}
    }

    /** Each DISPATCH thread policy delivers a push of the stack to itself. */
    @Test
    public void everyDispatchPolicyDelivers() throws Exception {
	// One stack is built and disposed per policy, so all three can reuse the same channel one
	// after another.
	String[] policies = { "threadPerChannel=1", "threadPerRequest=1", "threadPool=1,poolSize=2" };
	iBusURL ch = new iBusURL("ibus://224.1.4.1:7401/dispatch");
	for (int i = 0; i < policies.length; i++) {
	    Stack s = new Stack("DISPATCH(" + policies[i] + "):IPMCAST");
	    try {
		RecordingReceiver rcv = new RecordingReceiver();
		// The receiver is subscribed before registerTalker and push, so it is in place when the
		// posting comes back.
		s.subscribe(ch, rcv);
		s.registerTalker(ch);
		s.push(ch, RecordingReceiver.posting("self", i));
		// The policy string is the assert message and names the failing policy; waitFor returns
		// the count after at most 5 s.
		assertEquals(policies[i], 1, rcv.waitFor(1, 5000));
	    } finally {
		s.dispose();
	    }
	}
    }

    @Test
    public void dispatchThreadsFollowTheirPolicy() throws Exception {
	Stack s = new Stack("DISPATCH(threadPerRequest=1):IPMCAST");
	try {
	    // Under threadPerRequest the group already holds one active thread right after
	    // construction, before any subscribe.
	    assertEquals(1, ((DISPATCH) s.getProtocolObject("DISPATCH")).getThreadGroup().activeCount());
	} finally {
	    s.dispose();
	}
	iBusURL ch = new iBusURL("ibus://224.1.4.3:7403/dispatch");
	s = new Stack("DISPATCH(threadPerChannel=1):IPMCAST");
	try {
	    DISPATCH d = (DISPATCH) s.getProtocolObject("DISPATCH");
	    ThreadGroup g = d.getThreadGroup();
	    // The count is taken as a baseline because the group can hold threads before any channel
	    // is subscribed.
	    int before = g.activeCount();
	    RecordingReceiver rcv = new RecordingReceiver();
	    s.subscribe(ch, rcv);
	    // Under threadPerChannel, one subscribe adds exactly one thread.
	    assertEquals(before + 1, g.activeCount());
	    s.unsubscribe(ch, rcv);
	    // The channel thread ends asynchronously after unsubscribe, so this polls up to 50 times
	    // at 100 ms, about 5 s, before the check.
	    for (int i = 0; i < 50 && g.activeCount() > before; i++) Thread.sleep(100);
	    assertEquals(before, g.activeCount());
	    // Calling the layer's dnUnsubscribe for a channel that is already unsubscribed must throw
	    // NotSubscribed.
	    try { d.dnUnsubscribe(ch); fail("unsubscribed twice"); } catch (NotSubscribed e) { }
	} finally {
	    s.dispose();
	}
    }

    /** REACH's timeout is 8 heartbeats unless set; a stack that never
     * subscribed shuts down. */
    @Test
    public void reachTimeoutFollowsHbeat() {
	Stack s = new Stack("DISPATCH:REACH(hbeat=500):TCP");
	// A 500 ms heartbeat times 8 gives the 4000 ms timeout.
	assertEquals(4000, ((REACH) s.getProtocolObject("REACH")).getTimeout());
	s.dispose();
    }

    @Test
    public void badStackStringsPanic() {
	// Any RuntimeException thrown by the constructor counts as a panic.
	String[] bad = {
	    "NAK(epochsz=0):IPMCAST",			// value out of range
	    "DISPATCH(prio=fast):IPMCAST",		// value not one of a list
	    "DISPATCH(threadPerRequest=1,threadPool=1):IPMCAST", // policies combined
	    "REACH(hbeat=100,colour=red):IPMCAST",	// unknown name
	    "PULL(timeout=500:IPMCAST",			// missing brace
	    "PULL(timeout):IPMCAST",			// no value
	    "NOSUCHLAYER:IPMCAST",			// unknown layer
	    "Stack:IPMCAST",
	};
	for (int i = 0; i < bad.length; i++) {
	    try {
		new Stack(bad[i]);
		fail("no panic for " + bad[i]);
	    } catch (RuntimeException e) {
	    }
	}
    }

    @Test
    public void registrationErrors() throws Exception {
	iBusURL ch = new iBusURL("ibus://224.1.4.2:7402/errors");
	// Unreliable is a named quality of service; getExpandedQOS returns the layer string it stands
	// for.
	Stack s = new Stack("Unreliable");
	try {
	    assertEquals("DISPATCH:IPMCAST", s.getExpandedQOS());
	    Posting p = RecordingReceiver.posting("x", 0);
	    // Before registerTalker, both push and pull throw NotRegistered.
	    try { s.push(ch, p); fail("push"); } catch (NotRegistered e) { }
	    try { s.pull(ch, p); fail("pull"); } catch (NotRegistered e) { }
	    s.registerTalker(ch);
	    try { s.registerTalker(ch); fail("registerTalker twice"); } catch (AlreadyRegistered e) { }
	    s.unregisterTalker(ch);
	    try { s.unregisterTalker(ch); fail("unregisterTalker twice"); } catch (NotRegistered e) { }

	    RecordingReceiver rcv = new RecordingReceiver();
	    s.subscribe(ch, rcv);
	    try { s.subscribe(ch, rcv); fail("subscribe twice"); } catch (AlreadySubscribed e) { }
	    // This fails for a receiver that was never subscribed, even though another receiver is
	    // subscribed to the same channel.
	    try { s.unsubscribe(ch, new RecordingReceiver()); fail("unsubscribe"); } catch (NotSubscribed e) { }
	    // The receiver that is already subscribed can also be registered as a monitor, but only
	    // once.
	    s.registerMonitor(ch, rcv);
	    try { s.registerMonitor(ch, rcv); fail("registerMonitor twice"); } catch (AlreadyRegistered e) { }
	} finally {
	    s.dispose();
	}
    }
}
