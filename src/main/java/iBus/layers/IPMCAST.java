package iBus.layers;

import iBus.Event;
import iBus.Log;
import iBus.MessageEvent;
import iBus.ProtocolObject;
import iBus.exception.AlreadySubscribed;
import iBus.exception.CommException;
import iBus.exception.NotRegistered;
import iBus.exception.NotSubscribed;
import iBus.iBusURL;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The bottom layer of the multicast stacks. Every datagram leaves
 * by the stack's own UDP socket, whose address and port make the
 * stack's URL; multicast groups are joined on one MulticastSocket
 * per port. What arrives for a subscribed URL is passed up.
 */
public class IPMCAST extends ProtocolObject {

    public IPMCAST() {
	super("IPMCAST");
    }

    public void dnInit() {
	checkNameValueList("");
    }

    /** Opens the stack's UDP socket on first call.
     * @return ibus://&lt;this host&gt;:&lt;port of the socket&gt;/ibus/reply
     */
    public synchronized iBusURL dnGetStackURL() {
	if (stackURL_ == null) {
	    try {
		unicast_ = new UDPEndp(this, 0, true);
		stackURL_ = new iBusURL(InetAddress.getLocalHost().getHostAddress(),
					iBusURL.replySubject(), unicast_.port_);
	    } catch (Exception e) {
		log_.panic("dnGetStackURL: cannot open the unicast socket: " + e);
	    }
	}
	return stackURL_;
    }

    /** Adds url to the subscriptions. A multicast group is joined,
     * unless another subscription has joined it already.
     */
    public synchronized void dnSubscribe(iBusURL url)
	throws AlreadySubscribed, CommException {
	log_.info("dnSubscribe: " + url);
	if (url.isMulticastURL() && !groupNeeded(url)) {
	    Integer port = new Integer(url.getPort());
	    try {
		UDPEndp endp = (UDPEndp) groups_.get(port);
		if (endp == null) {
		    groups_.put(port, endp = new UDPEndp(this, new MulticastSocket(url.getPort()), true));
		}
		((MulticastSocket) endp.socket_).joinGroup(InetAddress.getByName(url.getAddress()));
	    } catch (IOException e) {
		log_.warn("dnSubscribe: cannot join " + url + ": " + e);
		throw new CommException(e.toString());
	    }
	}
	subscriptions_.addElement(url);
    }

    /** Removes url from the subscriptions. A multicast group is left
     * when no other subscription needs it.
     */
    public synchronized void dnUnsubscribe(iBusURL url)
	throws NotSubscribed, CommException {
	log_.info("dnUnsubscribe: " + url);
	if (!subscriptions_.removeElement(url)) {
	    throw new NotSubscribed(url.toString());
	}
	if (url.isMulticastURL() && !groupNeeded(url)) {
	    UDPEndp endp = (UDPEndp) groups_.get(new Integer(url.getPort()));
	    try {
		((MulticastSocket) endp.socket_).leaveGroup(InetAddress.getByName(url.getAddress()));
	    } catch (IOException e) {
		log_.warn("dnUnsubscribe: cannot leave " + url + ": " + e);
		throw new CommException(e.toString());
	    }
	}
    }

    /** Sends msg to dest in one datagram, multicast or unicast. */
    public void dnPush(iBusURL dest, MessageEvent msg)
	throws CommException, NotRegistered {
	try {
	    msg.pack();
	    unicast_.socket_.send(new DatagramPacket(msg.outData(), msg.outSize(),
						     InetAddress.getByName(dest.getAddress()),
						     dest.getPort()));
	} catch (IOException e) {
	    log_.warn("dnPush: cannot send to " + dest + ": " + e);
	    throw new CommException(e.toString());
	}
    }

    /** Closes the sockets; their receiver threads end. */
    public synchronized void dnTerminate() {
	log_.info("dnTerminate called");
	for (Enumeration e = groups_.elements(); e.hasMoreElements(); ) {
	    ((UDPEndp) e.nextElement()).socket_.close();
	}
	groups_.clear();
	if (unicast_ != null) {
	    unicast_.socket_.close();
	}
    }

    /** Hands an event that arrived to the layer above. */
    protected void putEvent(Event e) {
	if (above() != null) {
	    above().upHandleEvent(e);
	}
    }

    /** The URLs subscribed to; a URL subscribed twice is in it twice. */
    protected Vector getSubscriptions() {
	return subscriptions_;
    }

    /** True if a subscription has url's group and port. */
    private boolean groupNeeded(iBusURL url) {
	for (Enumeration e = subscriptions_.elements(); e.hasMoreElements(); ) {
	    iBusURL s = (iBusURL) e.nextElement();
	    if (s.getAddress().equals(url.getAddress()) && s.getPort() == url.getPort()) {
		return true;
	    }
	}
	return false;
    }

    private iBusURL stackURL_;
    private UDPEndp unicast_;

    /** port -> UDPEndp of the MulticastSocket bound to it */
    private Hashtable groups_ = new Hashtable();

    private Vector subscriptions_ = new Vector();

    static final Log log_ = new Log("IPMCAST", true);
}
