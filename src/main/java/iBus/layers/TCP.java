package iBus.layers;

import iBus.Log;
import iBus.MessageEvent;
import iBus.ProtocolObject;
import iBus.PullContext;
import iBus.exception.AlreadyRegistered;
import iBus.exception.AlreadySubscribed;
import iBus.exception.CommException;
import iBus.exception.NotRegistered;
import iBus.exception.NotSubscribed;
import iBus.iBusURL;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Point-to-point layer. A subscription listens on the URL's port and
 * passes up what its connections carry; a talker connects to the
 * URL's address and port. Pull replies go back on the connection the
 * request came in on. The stack's URL stays iBusURL.NULL_URL.
 */
public class TCP extends ProtocolObject {

    public TCP() {
	super("TCP");
    }

    public void dnInit() {
	checkNameValueList("");
    }

    public synchronized void dnSubscribe(iBusURL url)
	throws AlreadySubscribed, CommException {
	log_.info("dnSubscribe: " + url);
	if (servers_.containsKey(url)) {
	    throw new AlreadySubscribed(url.toString());
	}
	try {
	    servers_.put(url, new TCP_Endpoint(new ServerSocket(url.getPort(), 50,
					       InetAddress.getByName(url.getAddress())), this));
	} catch (IOException e) {
	    log_.warn("dnSubscribe: cannot listen on " + url + ": " + e);
	    throw new CommException(e.toString());
	}
    }

    public synchronized void dnUnsubscribe(iBusURL url)
	throws NotSubscribed, CommException {
	log_.info("dnUnsubscribe: " + url);
	TCP_Endpoint endp = (TCP_Endpoint) servers_.remove(url);
	if (endp == null) {
	    throw new NotSubscribed(url.toString());
	}
	endp.close();
    }

    public synchronized void dnRegisterTalker(iBusURL url)
	throws AlreadyRegistered, CommException {
	log_.info("dnRegisterTalker: " + url);
	if (talkers_.containsKey(url)) {
	    throw new AlreadyRegistered(url.toString());
	}
	try {
	    talkers_.put(url, new TCP_Talker(new Socket(url.getAddress(), url.getPort()), this));
	} catch (IOException e) {
	    log_.warn("dnRegisterTalker: cannot connect to " + url + ": " + e);
	    throw new CommException(e.toString());
	}
    }

    public synchronized void dnUnregisterTalker(iBusURL url)
	throws NotRegistered, CommException {
	log_.info("dnUnregisterTalker: " + url);
	TCP_Talker t = (TCP_Talker) talkers_.remove(url);
	if (t == null) {
	    throw new NotRegistered(url.toString());
	}
	t.close();
    }

    public void dnPush(iBusURL url, MessageEvent msg)
	throws CommException, NotRegistered {
	talker(url).push(msg);
    }

    /** Writes a PullContext into the request, which the receiving
     * Stack reads first, and returns the reply. */
    public MessageEvent[] dnPull(iBusURL url, MessageEvent msg)
	throws CommException, NotRegistered {
	TCP_Talker t = talker(url);
	try {
	    ObjectOutputStream out = new ObjectOutputStream(msg.outStream());
	    out.writeObject(new PullContext());
	    out.flush();
	} catch (IOException e) {
	    throw new CommException(e.toString());
	}
	return t.pull(msg);
    }

    /** Writes the reply back on the connection the request came in on. */
    public void dnPullReply(MessageEvent rep, PullContext ctx, MessageEvent msg)
	throws CommException {
	OutputStream os = (OutputStream) replyTo_.remove(msg);
	if (os == null) {
	    throw new CommException("no connection for the pull request");
	}
	try {
	    rep.pack();
	    synchronized (os) {
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(rep.outSize());
		out.write(rep.outData(), 0, rep.outSize());
		out.flush();
	    }
	} catch (IOException e) {
	    log_.warn("dnPullReply: " + e);
	    throw new CommException(e.toString());
	}
    }

    public synchronized void dnTerminate() {
	log_.info("dnTerminate called");
	for (Enumeration e = servers_.elements(); e.hasMoreElements(); ) {
	    ((TCP_Endpoint) e.nextElement()).close();
	}
	for (Enumeration e = talkers_.elements(); e.hasMoreElements(); ) {
	    ((TCP_Endpoint) e.nextElement()).close();
	}
	servers_.clear();
	talkers_.clear();
    }

    /** Passes a message read from a connection up; a pull request
     * remembers the connection's stream for its reply. */
    protected void putEvent(MessageEvent msg, OutputStream replyTo) {
	if (msg.getMsgType() == MessageEvent.tPullRequest) {
	    replyTo_.put(msg, replyTo);
	}
	if (above() != null) {
	    above().upHandleEvent(msg);
	}
    }

    private TCP_Talker talker(iBusURL url) throws NotRegistered {
	TCP_Talker t = (TCP_Talker) talkers_.get(url);
	if (t == null) {
	    throw new NotRegistered(url.toString());
	}
	return t;
    }

    /** channel -> TCP_Endpoint listening for it */
    private Hashtable servers_ = new Hashtable();
    /** channel -> TCP_Talker connected to it */
    private Hashtable talkers_ = new Hashtable();
    /** pull request MessageEvent -> stream of its connection */
    private Hashtable replyTo_ = new Hashtable();

    static final Log log_ = new Log("TCP", true);
}
