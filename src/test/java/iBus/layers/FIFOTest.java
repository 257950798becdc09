/*
 * Drives a lone FIFO layer by calling its upHandleEvent directly with MessageEvents from one
 * sender on one channel. Events that FIFO passes up land in the up vector through a layer attached
 * above it. Each test feeds a sequence of numbers and compares the message numbers that came out,
 * in order.
 */
package iBus.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import iBus.ChannelMember;
import iBus.Event;
import iBus.LostMessage;
import iBus.MessageEvent;
import iBus.ProtocolObject;
import iBus.Stack;
import iBus.View;
import iBus.iBusURL;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** FIFO's rules on their own, with a recording layer above it. */
public class FIFOTest {

    private FIFO fifo = new FIFO();
    private final Vector up = new Vector();
    private iBusURL ch, a;

    @Before
    public void setUp() throws Exception {
	ch = new iBusURL("ibus://224.1.2.3:4003/fifo");
	a = new iBusURL("ibus://127.0.0.1:5001/ibus/reply");
	ProtocolObject top = new ProtocolObject("top") {
		public void upHandleEvent(Event e) { up.addElement(e); }
	    };
	// Attaching FIFO below top routes FIFO's upward events into the recording handler.
	top.attach(fifo);
    }

    @Test
    public void heldMessageIsReleasedWhenTheGapFillsAndRepeatsAreDropped() {
	// 5 is taken as the start, the first 7 is held, the repeated 7 and the old 5 are dropped, 6
	// passes and releases 7, and the second 6 is dropped, which leaves 5, 6, 7.
	feed(new long[] { 5, 7, 7, 5, 6, 6 });
	assertSeqs(new long[] { 5, 6, 7 });
    }

    @Test
    public void lostMessageSkipsItsRange() {
	feed(new long[] { 0, 3 });
	// The notice covers 1 to 2 from a on ch; after it, 2 falls in the skipped range and is not
	// delivered, while the held 3 and then 4 come through.
	LostMessage lm = new LostMessage(new Stack(), 1, 2, a, ch);
	lm.setSender(a);
	fifo.upHandleEvent(lm);
	feed(new long[] { 2, 4 });
	// The notice itself is passed up and sits at position 2 of the recording; it is removed so
	// that only message numbers are compared.
	assertSame(lm, up.elementAt(2));
	up.removeElementAt(2);
	assertSeqs(new long[] { 0, 3, 4 });
    }

    @Test
    public void talkerThatLeftTheViewStartsAfresh() {
	feed(new long[] { 0, 1 });
	// A view with no members makes FIFO forget a, so a new 0 after 1 is delivered instead of
	// dropped.
	fifo.upHandleEvent(new View(new Stack(), 0, new ChannelMember[0], 1, ch));
	feed(new long[] { 0 });
	assertSeqs(new long[] { 0, 1, 0 });
    }

    private void feed(long[] seqs) {
	for (int i = 0; i < seqs.length; i++) {
	    MessageEvent m = new MessageEvent();
	    m.setSender(a);
	    m.setDestination(ch);
	    m.setSeqNum(seqs[i]);
	    fifo.upHandleEvent(m);
	}
    }

    private void assertSeqs(long[] seqs) {
	Vector got = new Vector();
	for (int i = 0; i < up.size(); i++) {
	    Event e = (Event) up.elementAt(i);
	    // Only events whose id() is 2 are cast to MessageEvent and compared.
	    if (e.id() == 2) got.addElement(new Long(((MessageEvent) e).getSeqNum()));
	}
	Vector want = new Vector();
	for (int i = 0; i < seqs.length; i++) want.addElement(new Long(seqs[i]));
	assertEquals(want, got);
    }
}
