package iBus;

import iBus.exception.AlreadyRegistered;
import iBus.exception.AlreadySubscribed;
import iBus.exception.CommException;
import iBus.exception.NotRegistered;
import iBus.exception.NotSubscribed;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
* Base class of the protocol layers in a stack.
* It has methods to push events down the stack and to pass
* events up to the adjacent layer above.
* By default each call is forwarded to the adjacent layer.
*/
public abstract class ProtocolObject implements Serializable {
    
    /** Set layer name and clear the neighbor pointers.
	@param name a name for the protocol object within 
	the stack.
    */
    public ProtocolObject(String name) {
        name_=name;
        above_=null;
        below_=null;
        stack_=null;
    }
    
    /** Perform initialization tasks.
    Intervening layers must pass downwards. */
    public void dnInit() {
        if (below() != null){
	        below().dnInit();
        }
    }
    
    /** Terminate and relinquish resources.
    Intervening layers must pass downwards.
    */
    public void dnTerminate() {
        if (below() != null)
	    below().dnTerminate();
    }

    /** Flush internal queues. 
	Intervening layers must pass downwards. */
    public void dnFlush() {
	if (below() != null)
	    below().dnFlush();
    }

    /** Start or stop throttling the event flow. Intervening layers
    must pass downwards. */
    public void dnThrottle(boolean stop) {
	if (below() != null)
	    below().dnThrottle(stop);
    }
    
    public void upHandleEvent(Event event) {
        if (above() != null)
            above().upHandleEvent(event);
    }

    /** Push.
	Intervening layers must pass the event downwards.
	
	@param des destination for the message.
	@param ev the event to deliver.
	@exception CommException If cannot push a message. 
	@exception NotRegistered If no talker is registered for the destination.
	*/
    public void dnPush(iBusURL des, MessageEvent ev)
    throws CommException, NotRegistered 
    {
        if (below() != null)
            below().dnPush(des, ev);
    }

    /** Pull. 
	Intervening layers must pass the request downwards.
	
	@param des destination Pull address.
	@param ev Event to Pull.
	@return the replies, or an empty array if there is no layer below.
	@exception CommException If could not push a message.
	@exception NotRegistered If no talker is registered for the destination.
	*/
    public MessageEvent[] dnPull( iBusURL des,MessageEvent ev )
        throws CommException, NotRegistered 
    {
        if (below() != null) {
	        return below().dnPull(des, ev);
        }
        return new MessageEvent[0];
    }

    /** Send a reply to a pull request.
	
	@param rep The reply Event.
	@param ctx The reply context.
	@param msg The original request Event.
	*/
    public void dnPullReply(MessageEvent rep,PullContext ctx,MessageEvent msg)
        throws CommException
    {
        if (below() != null)
            below().dnPullReply(rep, ctx, msg);
    }

    /** Subscribe method. 
	
	@param des Channel to subscribe to.
	@exception AlreadySubscribed If already subscribed to the channel.
	@exception CommException If cannot perform this operation.
	*/     
    public void dnSubscribe(iBusURL des)
    throws AlreadySubscribed, CommException {
	if (below() != null)
	    below().dnSubscribe(des);
    }
    
    /** Unsubscribe method. 
	
	@param des Channel to unsubscribe from.
	@exception NotSubscribed If not subscribed to the channel. 
	@exception CommException If cannot perform this operation.
	*/     
    public void dnUnsubscribe(iBusURL des)
    throws NotSubscribed, CommException {
	if (below() != null)
	    below().dnUnsubscribe(des);
    }

    /** Register as a talker for the supplied channel. 
	
	@exception AlreadyRegistered If already registered for the channel.
	@exception CommException If registration cannot be done.
	*/
    public void dnRegisterTalker(iBusURL des)
    throws AlreadyRegistered, CommException
    {
        if (below() != null)
            below().dnRegisterTalker(des);
    }

    /** Unregister this talker.
	@exception NotRegistered If this talker has not been registered.
	@exception CommException If unregistration cannot be done.
	*/
    public void dnUnregisterTalker(iBusURL des)
    throws NotRegistered, CommException
    {
    	if (below() != null)
    	    below().dnUnregisterTalker(des);
        }
    
    /** Get the URL of the stack. If a layer has
      "below()==null" returns iBusURL.NULL_URL. */
    public iBusURL dnGetStackURL() {
        return below()==null ? iBusURL.NULL_URL : below().dnGetStackURL();
    }

    /**
     * Calculate the amount of bytes added by the whole stack
     * stretching below this layer.
     * @return total amount of bytes added by this layer and ALL layers below.
     */
    public int dnBytesAdded(MessageEvent msg){
        int myBytesAdded=0;
        
        return below()==null ? myBytesAdded : myBytesAdded+below().dnBytesAdded(msg);
    }

    /** 
	Attach the protocol object lying below and make this object
	its upper neighbor.
	@return the attached object.
	*/
    public ProtocolObject attach(ProtocolObject below) {
	below_=below;
	below.above_=this;
	return below;
    }

    /** Get the protocol object lying above. "null" if N/A.
	*/
    public ProtocolObject above() {
	return above_;
    }
    
    /** Get the protocol object lying below. "null" if N/A.
	*/
    public ProtocolObject below() {
	return below_;
    }

    /** Get the layer name.
	*/
    public String getName() {
	return name_;
    }

    /** Set the stack object this element belongs to. */
    public void setStack(Stack s) {
	stack_=s;
    }

    /** Get the stack object this protocol object belongs to. */
    public Stack getStack() {
	return stack_;
    }

    /** Panic if the name/value list contains a name that is not
	in the whitespace separated list of allowed names. */
    public void checkNameValueList(String names_allow) {
	Hashtable allow = new Hashtable();
	StringTokenizer st = new StringTokenizer(names_allow);
	while (st.hasMoreTokens()) {
	    allow.put(st.nextToken(),new String());
	}
	// check name/value pairs from the current protocol string
	Enumeration e = nameValueList_.keys();
	while (e.hasMoreElements()) {
	    String elem;
	    if (!allow.containsKey(elem=(String)e.nextElement())){
		log_.panic("checkNameValueList: malformed field in protocol string: "+
		elem+
		". This protocol object supports: "+
		allow.toString());
	    }
	}
    }

    /** Return the value for the specified name as
	a string. 
	@return null if not set */
    public String getValueAsString(String name) {
	return (String)nameValueList_.get(name); 
    }

    /** Return the value for the specified name as
	an integer.
	@return null if not set */
    public Integer getValueAsInt(String name) {
	String s; 
	if ((s=(String)nameValueList_.get(name)) != null)
	    return new Integer(s);
	else
	    return null;
    }
    
    public void setNameValueList(Hashtable nvlist) {
	nameValueList_=nvlist;
    }

    public Hashtable getNameValueList() {
	return nameValueList_;
    }

    /* transient fields */
    private transient Hashtable nameValueList_=new Hashtable();
    protected transient ProtocolObject above_;
    protected transient ProtocolObject below_;
    private transient Stack stack_;
    protected String name_;
    private static Log log_ = new Log("ProtocolObject");
}
