package iBus.layers;

import iBus.MessageEvent;
import iBus.iBusURL;

import org.junit.Test;

public class SEQCHKTest {

    /** A message still in flight for a channel no longer subscribed. */
    @Test
    public void messageForAChannelWithNoSendersPassesThrough() throws Exception {
	SEQCHK seqchk = new SEQCHK();
	seqchk.dnInit();
	MessageEvent msg = new MessageEvent();
	msg.setDestination(new iBusURL("ibus://224.1.2.3:4004/seqchk"));
	seqchk.upHandleEvent(msg);
    }
}
