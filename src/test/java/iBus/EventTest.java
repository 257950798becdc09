/*
 * Checks that events and chunks written into a MessageEvent survive pack() and unpack() on one
 * Stack. Each test makes its own stack and disposes of it in finally. roundTrip packs an event and
 * unpacks the bytes into a fresh MessageEvent. It checks the event's id, sender, destination and
 * stack, and the caller then checks the event's own fields.
 */
package iBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Events set into a MessageEvent travel with their sender, destination
 * and fields through pack() and unpack(). */
public class EventTest {

    @Test
    public void eventsComeBackFromPackAndUnpack() throws Exception {
	Stack stack = new Stack("Unreliable");
	try {
	    iBusURL dest = new iBusURL("ibus://127.0.0.1:4000/ibus/reply");
	    iBusURL channel = new iBusURL("ibus://224.1.2.3:4001/events");

	    HeartbeatEvent hb = new HeartbeatEvent(stack, "NAK", dest, 17);
	    hb.setParam(Boolean.TRUE);
	    hb = (HeartbeatEvent) roundTrip(stack, hb, 4, dest);
	    assertEquals("NAK", hb.getCreator());
	    assertEquals(17, hb.getSeqNum());
	    assertEquals(Boolean.TRUE, hb.getParam());

	    Acknowledgement ack = (Acknowledgement)
		roundTrip(stack, new Acknowledgement(stack, dest, channel, 400), 9, dest);
	    assertEquals(channel, ack.getChannel());
	    assertEquals(400, ack.getSeqNum());

	    LostMessage lm = (LostMessage)
		roundTrip(stack, new LostMessage(stack, 5, 9, dest, channel), 7, dest);
	    assertEquals(5, lm.getFromSeq());
	    assertEquals(9, lm.getToSeq());
	    assertEquals(channel, lm.getChannel());
	} finally {
	    stack.dispose();
	}
    }

    @Test
    public void chunksComeBackLastWrittenFirst() throws Exception {
	Stack stack = new Stack("Unreliable");
	try {
	    MessageEvent msg = new MessageEvent(new iBusURL("ibus://224.1.2.3:4001/events"), stack);
	    for (int i = 0; i < 40; i++) msg.outStream().writeInt(i);
	    msg.pack();
	    MessageEvent in = new MessageEvent(stack);
	    in.unpack(msg.outData(), msg.outSize());
	    // Each outStream() call writes one chunk, and chunks read back last written first, so the
	    // 40 ints return as 39 down to 0.
	    for (int i = 39; i >= 0; i--) assertEquals(i, in.inStream().readInt());
	} finally {
	    stack.dispose();
	}
    }

    private Event roundTrip(Stack stack, Event e, int id, iBusURL dest) throws Exception {
	MessageEvent msg = new MessageEvent(dest, stack);
	msg.setEvent(e);
	msg.pack();
	MessageEvent in = new MessageEvent(stack);
	in.unpack(msg.outData(), msg.outSize());
	Event got = in.getEvent();
	assertEquals(id, got.id());
	// The sender travels with the event, and the Event constructor set it to the stack's URL.
	assertEquals(stack.getStackURL(), got.getSender());
	assertEquals(dest, got.getDestination());
	// The stack field is transient and is not serialized, so the event that comes back carries the
	// unpacking MessageEvent's stack.
	assertSame(stack, got.getStack());
	return got;
    }
}
