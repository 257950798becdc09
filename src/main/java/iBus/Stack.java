package iBus;

import iBus.exception.AlreadyRegistered;
import iBus.exception.AlreadySubscribed;
import iBus.exception.CommException;
import iBus.exception.NotRegistered;
import iBus.exception.NotSubscribed;
import iBus.exception.iBusException;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** A stack object is a container of protocol objects. It manages the
 * protocol objects and glues them together. It is derived from the
 * <i>ProtocolObject</i> class which is the base class for all
 * protocol layers.
 *
 * A stack object is used to connect an application to an iBus channel.
 * The API calls push(), pull(), subscribe(), and unsubscribe() update
 * state in the appropriate stack layers.
 *
 */
public class Stack extends ProtocolObject {
    /** Specifies reliable communication stack. */
    public static final String reliableQOS = "Reliable";

    /** Specifies unreliable communication stack. */
    public static final String unreliableQOS = "Unreliable";

    /** Specifies a virtually synchronous communication stack. */
    public static final String vsyncQOS = "Vsync";

    /** Specifies a point-to-point communication stack. */
    public static final String pt2ptQOS = "Point-to-point";

    /** Default constructor is needed for (de)serialization.
     * Initializes ancestor class with "Stack" as the protocol name.
     */
    public Stack() {
	super("Stack");
	setStack(this);
	expQos_ = qos_ = "";
    }

    /** Constructs a Stack object. Initializes ancestor class with
     * "Stack" as the protocol name, and initializes the QOS.
     *
     * @param qos The Quality Of Service to use for the stack.
     * The qos string is a ":"-separated list of
     * protocol layer names. There are three special strings for
     * quality of service. They are: <br> Unreliable (equivalent
     * to "DISPATCH:IPMCAST"); Reliable (equivalent to
     * "DISPATCH:PULL:FRAG:FIFO:NAK:REACH:IPMCAST");
     * Point-to-point (equivalent to "DISPATCH:TCP").
     */
    public Stack(String qos) {
	super("Stack");
	setStack(this);
	qos_ = qos;
	expQos_ = "";
	parseQos();
	dnInit();		// stack is for using: subscribe, push, and pull
    }

    /** Calls dnInit() in all layers, including itself. Should be called
     * manually only when a stack is created without a QOS parameter.
     * Initializes its stack URL variable with the return value from
     * dnGetStackURL(), then performs a dnSubscribe()/dnRegisterTalker()
     * combination on the top layer.
     */
    public void dnInit() {
	stackURL_ = dnGetStackURL();
	log_.info("dnInit: dnGetStackURL: "+stackURL_);
	if (top_ != null) {
	    top_.dnInit();
	}
	// subscribe and register talker on the unicast address,
	// going through top_ rather than below()
	if ((!stackURL_.equals(iBusURL.NULL_URL)) && top_ != null) {
	    try {
		top_.dnSubscribe(stackURL_);
		top_.dnRegisterTalker(stackURL_);
	    } catch (Exception e) {
		log_.panic("dnInit: cannot subscribe or register for "+stackURL_+": "+e);
	    }
	}
    }

    /** Unsubscribes from all channels currently subscribed to, and
     * unregisters from these channels. Cleans out all state.
     */
    public synchronized void unsubscribeAll() throws iBusException {
	log_.info("unsubscribeAll called");
	iBusURL url;

	for (Enumeration e = receivers_.keys(); e.hasMoreElements(); ) {
	    url = (iBusURL) e.nextElement();
	    log_.junk("unsubscribing from "+url);
	    dnUnsubscribe(url);
	    receivers_.remove(url);
	}
	for (Enumeration e = registrations_.keys(); e.hasMoreElements(); ) {
	    url = (iBusURL) e.nextElement();
	    log_.junk("unregistering from "+url);
	    dnUnregisterTalker(url);
	    registrations_.remove(url);
	}
    }

    /** Calls dispose(). */
    protected void finalize() throws Throwable {
	log_.info("finalize");
	dispose();
	log_.info("finalize end");
    }

    /** Unsubscribes from all channel subscriptions and cleans up state.
     * Also calls dnTerminate() on the top layer.
     * @see #unsubscribeAll
     */
    public synchronized void dispose() {
	log_.info("dispose called");
	try {
	    dnFlush();
	    unsubscribeAll();
	    if ((!stackURL_.equals(iBusURL.NULL_URL)) && top_ != null) {
		top_.dnUnsubscribe(stackURL_);
		top_.dnUnregisterTalker(stackURL_);
	    }
	} catch (iBusException e) {
	    log_.warn("dispose: "+e);
	}

	if (top_ != null) {
	    top_.dnTerminate();
	}
    }

   /** Downward flush in all layers. Calls dnFlush() on its top-layer
     * which cascades down the stack.
     */
    public void dnFlush() {
	if(top_!=null){
	  top_.dnFlush();
	}
    }

    /** Adds state information to reflect that the talker started to talk
     * on the channel specified by the URL <i>channel</i>. Calls
     * registerTalker in all layers of this stack.
     *
     * @param channel The channel URL that the stack registers
     * with the iBus manager
     * @exception AlreadyRegistered You already registered
     * for this channel.
     * @exception CommException Problems in communication stack.
     */
    public void registerTalker(iBusURL channel)
	throws AlreadyRegistered, CommException {
	if (registrations_.containsKey(channel)) {
	    throw new AlreadyRegistered(channel.toString());
	}
	if (below() != null) {
	    below().dnRegisterTalker(channel);
        }
	registrations_.put(channel, channel);
    }

    /** Adds state information to reflect that the talker
     * stopped talking on the channel specified by the
     * URL <i>channel</i>. Calls unregisterTalker in all layers of
     * this stack.
     *
     * @param channel The channel URL to unregister the stack
     * from.
     * @exception NotRegistered You did not previously
     *    register for this channel.
     * @exception CommException Problems in communication stack.
     */
    public void unregisterTalker(iBusURL channel)
	throws NotRegistered, CommException {
	if (registrations_.remove(channel) == null) {
	    throw new NotRegistered(channel.toString());
	}
	if (below() != null) {
	    below().dnUnregisterTalker(channel);
	}
    }

    /** Pushes a message out on channel <i>channel</i>. Its quality of
     * service is specified at the time a stack object is created.
     * Throws NotRegistered if the client
     * tries to send a message on a channel on which
     * it is not registered. See registerTalker().
     *
     * @param channel The channel URL to send the message on.
     * @param p The posting to send.
     * @exception NotRegistered Talker is not registered on this
     * channel. Call registerTalker() before pushing messages out.
     * @exception CommException Problems in layers below this layer.
     */
    public void push(iBusURL channel, Posting p)
	throws CommException, NotRegistered {
	if (!registrations_.containsKey(channel)) {
	    throw new NotRegistered(channel.toString());
	}
	MessageEvent msg = new MessageEvent(channel, this);
	ObjectOutputStream s;

	try {
	    s = new ObjectOutputStream(msg.outStream());
	    s.writeObject(p);
	    s.flush();
	} catch (Exception e) {
	    log_.warn("push: marshal failed: "+e);
	    throw new CommException("Stack.push: marshal failed");
	}
	if (below() != null) {
	    below().dnPush(channel, msg);
	}
    }

    /** Sends out a pull request message and returns responses in an
     * array of posting. If no replies arrive, the returned array
     * will have zero elements.
     *
     * @param channel The channel URL to send the message on.
     * @param request The posting to send.
     * @return A Posting array that contains all arriving replies.
     * @exception NotRegistered Talker is not registered on this
     * channel. Call registerTalker() before pushing messages out.
     * @exception CommException Problems in layers below this layer.
     */
    public Posting[] pull(iBusURL channel, Posting request)
	throws CommException, NotRegistered
    {
	if (!registrations_.containsKey(channel)) {
	    throw new NotRegistered(channel.toString());
	}
	MessageEvent msg = new MessageEvent(channel, this);
	ObjectOutputStream s;

	try {
	    s = new ObjectOutputStream(msg.outStream());
	    s.writeObject(request);
	    s.flush();
	} catch (Exception e) {
	    log_.warn("pull: marshal failed: "+e);
	    throw new CommException("Stack.pull: marshal failed");
	}
	if (below() != null) {
	    MessageEvent[] replyMsg = below().dnPull(channel, msg);

	    log_.info("pull: got "+replyMsg.length+" replies");
	    Posting[] replies = new Posting[replyMsg.length];
	    ObjectInputStream is;
	    int n = 0;
	    for (int i = 0; i < replyMsg.length; i++) {
		try {
		    is = new ObjectInputStream(replyMsg[i].inStream());
		    is.setObjectInputFilter(MessageEvent.filter_);
		    replies[n] = (Posting) is.readObject();
		    n++;
		} catch (Exception e) {
		    log_.warn("pull: cannot unmarshal Posting: "+e+
			   ". Seq num: "+msg.getSeqNum());
		}
	    }
	    return java.util.Arrays.copyOf(replies, n);
	} else {
	    return new Posting[0];
	}
    }

    /** Adds state information to put the receiver <i>rcv</i> on
     * the receiver list of channel <i>channel</i>. Calls subscribe() in
     * all layers of this stack.
     *
     * @param channel The channel URL to subscribe to.
     * @param rcv Receiver that will receive messages and errors on
     *   <i>channel</i>.
     * @exception AlreadySubscribed You already suscribed for this
     *   channel.
     * @exception CommException Problems in communication stack.
     */
    public synchronized void subscribe(iBusURL channel, Receiver rcv)
	throws AlreadySubscribed, CommException
    {
	Hashtable subscriptions;

	if ((subscriptions = (Hashtable) receivers_.get(channel)) == null) {
	    if (below() != null) {
		below().dnSubscribe(channel);
	    }
	    subscriptions = new Hashtable();
	    receivers_.put(channel, subscriptions);
	    subscriptions.put(rcv, channel);
	} else if (subscriptions.containsKey(rcv)) {
	    throw new AlreadySubscribed(rcv+"/"+channel);
	} else {
	    subscriptions.put(rcv, channel);
	}
    }

    /** Removes the receiver from the local bookkeeping state.
     * Calls unsubscribe in all layers of
     * this stack.
     *
     * @param channel The channel URL to unsubscribe the stack
     * from.
     * @param rcv Receiver that is unregisterd.
     * @exception NotSubscribed If you didn't previously
     *   subscribe to this URL with this receiver.
     * @exception CommException Problems in layers below
     *   this layer.
     */
    public synchronized void unsubscribe(iBusURL channel, Receiver rcv)
	throws NotSubscribed, CommException
    {
	Hashtable subscriptions;

	if ((subscriptions = (Hashtable) receivers_.get(channel)) != null
	    && subscriptions.containsKey(rcv)) {
	    subscriptions.remove(rcv);
	    if (subscriptions.size() == 0) {
		if (below() != null) {
		    below().dnUnsubscribe(channel);
		}
		receivers_.remove(channel);
	    }
	} else {
	    throw new NotSubscribed(rcv+"/"+channel);
	}
    }

    /** Registers a membership object with this channel, so
     * that it can get notified on view changes. Throws
     * AlreadyRegistered if the membership object was already
     * registered on this channel.
     *
     * @param channel The channel URL to register a monitor on.
     * @param m Membership object that should get notified on changes.
     * @exception AlreadyRegistered You tried to register
     * for the same Membership object on the same channel twice.
     */
    public synchronized  void registerMonitor(iBusURL channel, Membership m)
	throws AlreadyRegistered {
	Hashtable monitors;

	if ((monitors = (Hashtable) mbrMonitors_.get(channel)) == null) {
	    monitors = new Hashtable();
	    monitors.put(m, m);
	    mbrMonitors_.put(channel, monitors);
	} else if (monitors.containsKey(m)) {
	    throw new AlreadyRegistered(m+"/"+channel);
	} else {
	    monitors.put(m, m);
	}
    }

    /** Removes a membership observer from this channel.
     *
     * @param channel The channel URL to unregister a monitor from.
     * @param m Membership object that registered.
     * @exception NotRegistered You could not previously register
     * for this Membership object on this channel.
     */
    public synchronized void unregisterMonitor(iBusURL channel, Membership m)
        throws NotRegistered {
	Hashtable monitors;

	if ((monitors = (Hashtable) mbrMonitors_.get(channel)) == null
	    || !monitors.containsKey(m)) {
	    throw new NotRegistered(m+"/"+channel);
	}
	monitors.remove(m);
    }

    /** Handles events coming up from the layers below: dispatches
     * messages and pull requests to the subscribed receivers, reports
     * lost messages to them, and passes views to the membership monitors.
     */
    public void upHandleEvent(Event event) {
        final int errorInterval = 5000; // sleep ms after an error
	switch (event.id()) {
	case 2: { // message event
	    MessageEvent msg = (MessageEvent) event;
	    iBusURL channel = msg.getDestination();
	    ObjectInputStream is = null;
	    PullContext pctx = null;
	    Hashtable subscribers = (Hashtable) receivers_.get(channel);

	    if (subscribers == null) {
		log_.panic
		    ("upHandleEvent: no subscription for "+
		     channel+". Have: "+receivers_);
	    }
	    if (subscribers.size() == 0) {
		log_.warn
		    ("upHandleEvents: internal error 1. No subscription for "+
		     channel);
		try { Thread.sleep(errorInterval); } catch(Exception ex) { }
		return;
	    }
	    Posting p;
	    try {
		if (msg.getMsgType() == MessageEvent.tPullRequest) { // pull request
		    is = new ObjectInputStream(msg.inStream());
		    is.setObjectInputFilter(MessageEvent.filter_);
		    pctx = (PullContext) is.readObject();
		    log_.info("Stack: got pull request for "+
			   pctx.getSenderID());
		}
		is = new ObjectInputStream(msg.inStream());
		is.setObjectInputFilter(MessageEvent.filter_);
		p = (Posting) is.readObject();
		p.setSender(msg.getSender());
	    } catch (Exception e) {
		log_.warn("upHandleEvent: cannot unmarshal Posting: "+
		       e+". Seq num: "+msg.getSeqNum()+
		       ", msg type: "+msg.getMsgType());
		e.printStackTrace();
		try { Thread.sleep(errorInterval); } catch(Exception ex) { }
		return;
	    }
	    Posting rep;
	    MessageEvent replyMsg;
	    for (Enumeration e = subscribers.keys(); e.hasMoreElements(); ) {
		if (msg.getMsgType() == MessageEvent.tPullRequest) { // pull request
		    rep = ((Receiver) e.nextElement()).
			dispatchPull(channel, p);
		    if (rep == null) {
			log_.info("upHandleEvent: discarding null reply");
			continue;
		    }
		    replyMsg = new MessageEvent(pctx.getReplyChannel(), this);
		    try {
			ObjectOutputStream s =
			    new ObjectOutputStream(replyMsg.outStream());
			s.writeObject(rep);
			s.flush();
			dnPullReply(replyMsg, pctx, msg);
		    } catch (Exception ex) {
			log_.warn("upHandleEvent: "+ex);
		    }
		} else {
		    ((Receiver) e.nextElement()).dispatchPush(channel, p);
		}
	    }
	    break;
	}
	case 7: { // lost message event
	    LostMessage lm = (LostMessage) event;
	    iBusURL channel = lm.getChannel();
	    Hashtable subscribers = (Hashtable) receivers_.get(channel);

	    if (subscribers == null) {
		log_.panic("upHandleEvent: no subscription for "+channel);
	    }
	    if (subscribers.size() == 0) {
		log_.warn("upHandleEvents: evLostMessage: no subscription for "+channel);
	    }
	    StringBuffer emsg = new StringBuffer("lost messages: from ");
	    emsg.append(lm.getFromSeq()).append(" to ");
	    emsg.append(lm.getToSeq());
	    for (Enumeration e = subscribers.keys(); e.hasMoreElements();) {
		((Receiver) e.nextElement()).error(channel, emsg.toString());
	    }
	    break;
	}
	case 8: { // view event
	    View v = (View) event;
	    log_.info("upHandleEvent: vid: "+
		   v.getViewID()+", num members: "+
		   v.getMembers().length+", my rank: "+
		   v.getMyRank());
	    Hashtable monitors;

	    if ((monitors = (Hashtable) mbrMonitors_.get(v.getChannel())) == null) {
		log_.junk("upHandleEvent: vid: no monitor for channel "+
			  v.getChannel());
	    } else {
		for (Enumeration e = monitors.keys();
		     e.hasMoreElements(); ) {
		    ((Membership) e.nextElement()).viewChange(v);
		}
	    }
	    break;
	}
	default:
	    log_.warn("upHandleEvent: unsupported event type: "+
		   event.id());
	    break;
	}
    }

    /** Returns the Quality of Service requested when this stack was
     * created.
     */
    public String getQOS() {
	return qos_;
    }

    /** Returns the actual qos string after all aliases are
     * expanded out.
     */
    public String getExpandedQOS() {
	return expQos_;
    }

    /** Returns the unicast address of the stack.
     */
    public iBusURL getStackURL() {
	return stackURL_;
    }

    /** Returns the protocol object with the name <i>pname</i> if this
     * stack contains it and null otherwise.
     */
    public ProtocolObject getProtocolObject(String pname)
    {
	for (ProtocolObject cur = top_; cur != null; cur=cur.below_) {
	    if (cur.getName().equals(pname)) {
		return cur;
	    }
	}
	return null;
    }

    public ProtocolObject getTop() { return top_; }
    public ProtocolObject getBottom() { return bottom_; }

    /** Blocks on a monitor until some other thread calls readyToExit().
     * Good for example programs which want to block the main thread
     * and exit when they get a quit signal .
     */
    public synchronized void waitTillExit() {
	try {
	    wait();
	} catch (Exception e) {
	    log_.warn("waitTillExit: "+e);
	}
    }

    /** Wakes up the thread blocked in waitTillExit().
     */
    public synchronized void readyToExit() {
	try {
	    notifyAll();
	} catch (Exception e) {
	    log_.warn("readyToExit: "+e);
	}
    }

    /** Parses the Quality of Service string of the stack, expanding
     * aliases, and creates and attaches the protocol objects.
     * The string is a ":"-separated list of protocol layer names,
     * starting with the top-most protocol first.
     */
    protected void parseQos() {
        Class c = null;
	ProtocolObject obj = null;
	String nextName;
	StringTokenizer strtok = new StringTokenizer(qos_, ":", true);
	Hashtable nvlist = null;

	if (strtok.countTokens() == 0) {
	    log_.panic("parseQos: empty quality of service string");
	}
	while (strtok.hasMoreTokens()) {
	    nextName = strtok.nextToken();
	    if (nextName.equals("Stack")) {
		log_.panic("parseQos: you cannot have \"Stack\" in a qos string");
	    }
	    String exp;
	    if ((exp = (String) aliases_.get(nextName)) != null) {
		nextName = exp;
	    }
	    expQos_ += nextName;
	}
	strtok = new StringTokenizer(expQos_, ":");
	while (strtok.hasMoreTokens()) {
	    nextName = strtok.nextToken();
	    nvlist = new Hashtable();
	    // name-value parsing
	    nextName = parseParams(nextName, nvlist);
	    try { // create protocol object
		c = Class.forName(package_+nextName);
	    } catch (Exception e) {
		log_.info("parseQuos: "+nextName+
		       " cannot be loaded from "+package_+": "+e);
		try {
		    c = Class.forName(nextName);
		} catch (Exception e2) {
		    log_.panic("parseQuos: "+nextName+
			       " cannot be loaded: "+e2);
		}
	    }
	    try {
		obj = (ProtocolObject) c.newInstance();
	    } catch (Exception e) {
		log_.panic("parseQuos: cannot instantiate "+
			    nextName+": "+e);
	    }
	    obj.setStack(this);
	    obj.setNameValueList(nvlist);
	    if (top_ == null) {
		top_ = obj;
	    }
	    if (bottom_ != null) {
		bottom_.attach(obj);
	    } else {
		this.attach(obj);
	    }
	    bottom_ = obj;
	}
    }

    /** <i>proto</i> is a String describing a protocol name
     * with some parameters. It looks like
     * "ProtocolName(Parm1=value1,Parm2=value2)". This
     * method initializes the
     * hashtable <i>nvlist</i> with Strings from the Parms parsed
     * out from <i>proto</i> and returns the name of the protocol.
     * The method can have name-only (without parameters specified)
     * descriptive Strings as input.
     *
     * @return If "ProtocolName(Parm1=value1,Parm2=value2)" was the
     * input, then the return value is "ProtocolName" and the nvlist
     * is initialized with {Parm1=value1, Parm2=value2}.
     * @param proto The protocol name including the parameter list.
     * @param nvlist The initialized hashtables of name-value
     * hashtables (since the method has no other way of returning
     * them to the caller.)
     */
    protected String parseParams(String proto, Hashtable nvlist) {
	int paramStart = -1, paramEnd = -1, index = 0;
	String ret = null;

	if ((paramStart = proto.indexOf('(')) > -1 &&
	    ((paramEnd = proto.indexOf(')')) == -1 || paramStart >= paramEnd)) {
	    log_.panic("parseParams: missing a brace in stack string: "+
		    proto);
	}
	if (paramStart == -1) { return proto.trim(); }
	ret = proto.substring(0, paramStart);
	StringTokenizer br =
	    new StringTokenizer(proto.substring(paramStart+1,paramEnd),",");
	while (br.hasMoreTokens()) {
	    StringTokenizer eq = new StringTokenizer(br.nextToken(),
						     "= ");
	    if (eq.countTokens() != 2) {
		log_.panic("parseParams: malformed stack string: "+proto);
	    }
	    nvlist.put(new String(eq.nextToken().trim()),
		       new String(eq.nextToken().trim()));
	}
	return ret.trim();
    }

    /** Stores the audience, protocol objects that wish to receive
     * incoming messages on special channels.
     * For each channel it keeps
     * a set of Receiver objects.
     * It is synchronized. Hashtable[iBusURL, Hashtable].
     */
    protected Hashtable receivers_ = new Hashtable(16);

    /** Collects the set of channel URLs that this stack is
     * registered on for sending.
     * It is synchronized. Hashtable[iBusURL, iBusURL]
     */
    protected Hashtable registrations_ = new Hashtable(16);

   /** Stores membership observers that wish to be notified
     * when new view messages arrive on a particular channel.
     * The keys are channel URLs. Hashtable[iBusURL, Hashtable].
     */
    protected Hashtable mbrMonitors_ = new Hashtable(16);

    /** The unicast address of this stack.
     */
    private iBusURL stackURL_;

    /** The topmost protocol object.
     */
    private ProtocolObject top_;

    /** The bottom-most protocol object.
     */
    private ProtocolObject bottom_;

    /** String describing the Quality of Service for this stack,
     * as passed to the constructor.
     */
    private String qos_;
    /** An expand version of the qos_ string, where the alias
     * strings Reliable, Unreliable, Point-to-point are expanded out.
     */
    private String expQos_;

    /** The prefix package name for protocol objects
     */
    protected static final String package_ = "iBus.layers.";

    /** The alias names for protocol stack names.
     */
    protected final static Hashtable aliases_ = new Hashtable();

    // Hashtable[String, String]
    static {
	aliases_.put(reliableQOS, new String("DISPATCH:PULL:FRAG:FIFO:NAK:REACH:IPMCAST"));
	aliases_.put(unreliableQOS, new String("DISPATCH:IPMCAST"));
	aliases_.put(pt2ptQOS, new String("DISPATCH:TCP"));
    }

    /** Log object.
     */
    static Log log_ = new Log("Stack");
}
