/*
 * Runs two Point-to-point stacks over loopback. The listener subscribes before the talker
 * registers, 20 pushes must arrive in order with the payload intact, and a pull gets the
 * listener's echo back. Registering a talker on a port where no stack has subscribed throws
 * CommException.
 */
package iBus.layers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iBus.Posting;
import iBus.RecordingReceiver;
import iBus.Stack;
import iBus.exception.CommException;
import iBus.iBusURL;

import org.junit.Test;

/** Two Point-to-point stacks (DISPATCH:TCP) on a loopback port. */
public class TCPTest {

    @Test
    public void pushesArriveInOrderAndAPullGetsTheReply() throws Exception {
	iBusURL ch = new iBusURL("ibus://127.0.0.1:7201/pt");
	Stack talker = new Stack("Point-to-point"), listener = new Stack("Point-to-point");
	try {
	    RecordingReceiver rcv = new RecordingReceiver();
	    // The listener must subscribe before registerTalker, because registering where nobody
	    // listens throws CommException.
	    listener.subscribe(ch, rcv);
	    talker.registerTalker(ch);
	    byte[] payload = { 4, 5, 6 };
	    for (int i = 0; i < 20; i++) {
		talker.push(ch, RecordingReceiver.posting(payload, i));
	    }
	    assertEquals(20, rcv.waitFor(20, 5000));
	    // Each posting's own number must match its place in the arrival order.
	    for (int i = 0; i < 20; i++) assertEquals(i, rcv.seq(i));
	    assertArrayEquals(payload, (byte[]) ((Posting) rcv.postings.elementAt(19)).getObject(0));

	    Posting[] replies = talker.pull(ch, RecordingReceiver.posting("request", 20));
	    assertEquals(1, replies.length);
	    // RecordingReceiver answers a pull with the request itself, so the reply carries
	    // "request".
	    assertEquals("request", replies[0].getObject(0));
	} finally {
	    talker.dispose();
	    listener.dispose();
	}
    }

    @Test
    public void registeringWhereNobodyListensFails() throws Exception {
	Stack talker = new Stack("Point-to-point");
	try {
	    // No stack has subscribed on port 7202, so registration fails at once.
	    talker.registerTalker(new iBusURL("ibus://127.0.0.1:7202/pt"));
	    fail("registered without a listener");
	} catch (CommException e) {
	} finally {
	    // The stack is disposed in finally, whether or not registration failed.
	    talker.dispose();
	}
    }
}
