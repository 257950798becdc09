/*
 * Feeds three views of one channel to an IncomingChecker and checks which members hold a
 * SenderInfo. Only members whose third ChannelMember flag is true get one. A member keeps the same
 * SenderInfo object across views and loses it when a view leaves it out.
 */
package iBus.layers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import iBus.ChannelMember;
import iBus.Stack;
import iBus.View;
import iBus.iBusURL;

import org.junit.Test;

public class IncomingCheckerTest {

    @Test
    public void viewsGiveTalkersASenderInfoAndDropLeavers() throws Exception {
	iBusURL ch = new iBusURL("ibus://224.1.2.3:4002/checker");
	iBusURL a = new iBusURL("ibus://127.0.0.1:5001/ibus/reply");
	iBusURL b = new iBusURL("ibus://127.0.0.1:5002/ibus/reply");
	IncomingChecker in = new IncomingChecker(ch, new NAK());

	in.processView(view(ch, new ChannelMember[] {
	    new ChannelMember(a, false, true), new ChannelMember(b, true, false) }));
	SenderInfo si = in.getSenderInfo(a);
	assertNotNull(si);
	// b's third flag is false here, so it has no SenderInfo yet.
	assertNull(in.getSenderInfo(b));

	in.processView(view(ch, new ChannelMember[] {
	    new ChannelMember(a, false, true), new ChannelMember(b, true, true) }));
	// a's existing SenderInfo object is kept, not replaced, when the next view arrives.
	assertSame(si, in.getSenderInfo(a));
	assertNotNull(in.getSenderInfo(b));

	in.processView(view(ch, new ChannelMember[] { new ChannelMember(b, true, true) }));
	// a is missing from this view, so its SenderInfo is dropped.
	assertNull(in.getSenderInfo(a));
	assertNotNull(in.getSenderInfo(b));
    }

    private View view(iBusURL ch, ChannelMember[] m) {
	return new View(new Stack(), 0, m, 1, ch);
    }
}
