package iBus;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;

/**
 Default event object carrying message data.

 Data to be sent is written into the stream returned by
 outStream() before the MessageEvent is pushed.

 On the receiving side the data is read from the stream
 returned by inStream() once the event has been unpacked.

 @see iBus.MessageEvent#outStream()
 @see iBus.MessageEvent#inStream()
 */

public class MessageEvent extends Event {

    static final long serialVersionUID = -5942808256167130917L;

    /** Message types. Valid values are tPush (the default),
	tPullRequest and tPullReply.
*/
    public static final int tPush = 1;
    public static final int tPullRequest = 2;
    public static final int tPullReply = 4;

    /** Construct a Message without a destination channel.

	@param stack The stack at which to construct this message.
	
	 */

    public MessageEvent(Stack stack) {
	super(stack, null);
	event_ = this;
    }
    
    public MessageEvent(){
    	event_ = this;
    }

    /** Construct a Message to be sent on the given channel.

	@param channel Address and sending channel for this Message. 
	@param stack The stack at which to construct this message.
	
	 */

    public MessageEvent(iBusURL channel, Stack stack) {
        super(stack,channel);
	    out_ = new iBusByteArrayOutputStream(MessageEvent.minDataSize_);
    	chunkStart_ = new int[MessageEvent.maxChunks_];
        event_ = this;
        try {
            outStream_ = new ObjectOutputStream(out_);
        }
        catch (IOException e) {
            log_.panic("MessageEvent: internal error: "+e);
        }
    }

    /** Construct a new, empty MessageEvent with the destination,
	message type and stack of the given message.
    */
    public MessageEvent(MessageEvent msg){
    	setDestination(msg.getDestination());
    	setMsgType(msg.messageType_);
    	out_ = new iBusByteArrayOutputStream(MessageEvent.minDataSize_);
    	chunkStart_ = new int[MessageEvent.maxChunks_];
    	event_ = this;
    	setStack(msg.getStack());
    	try {
    	    outStream_ = new ObjectOutputStream(out_);
    	} catch (IOException e) {
    	    log_.panic("MessageEvent: internal error: "+ e);
    	}
        }
    
    public int id() {
        return 2;
    }

    /** Get the stream used to prime the Message for sending.
	Each call starts a new chunk of data.
 	@return ObjectOutputStream The outgoing stream to write into. 
 	*/

    public ObjectOutputStream outStream() {
	if (msgPacked_)
	    log_.panic("outStream: cannot append to packed message");
	try {
	    // flush can be called multiple times
	    // it does not do anything if called without intervening
	    // writes to the stream
	    outStream_.flush();
	} catch (IOException e) {
	    log_.panic("outStream: flush failed: "+e);
	}
	if (nextChunk_ + 1 == chunkStart_.length)
	    chunkStart_ = java.util.Arrays.copyOf(chunkStart_, 2 * chunkStart_.length);
	chunkStart_[++nextChunk_] = out_.size();
	return outStream_;
    }

    
    /** Get outgoing byte data. 
     1st byte has index 0.
     "outSize" bytes will be transmitted.
     @return The internal array containing the bytes to be sent.
     */
    public byte[] outData() {
	return out_.getBuf();
    }

    /** Get size of outgoing byte data. 
    @return Number of valid bytes in the array returned by "outData".
    */
    public int outSize() {
	return out_.size();
    }

    public int getHeaderSize(){
    	int size=0;
    	//Destination
	    size += 2*getDestination().toString().length();
    	//SeqNum
    	size += 8;
    	//packed EventType
    	size += 4;
    	//MsgType
    	size += 4;
    	//Sender
    	size += 2*getStack().getStackURL().toString().length();
	    return size;
    }

    /** Get the stream used to access the received Message data.  */
    public ObjectInputStream inStream() {
	return inStream_;
    }

    /** Get incoming byte data. 
	@return The internal array containing the received bytes.
	*/

    public byte[] inData() {
	return inBuf_;
    }

    /** Get size of incoming byte data. 
	@return Size of the data array retrieved with "inData".
	*/

    public int inSize() {
	return inBuf_.length;
    }
    
    /** Get sequence number of this event.
	@return -1 if no sequence number has been set or unpacked. 
    */
    public long getSeqNum() { 
        return seqNum_; 
    }

    public void setSeqNum(long s) { 
        seqNum_ = s; 
    }
    /* setMsgType: sets the type of this message.
	
    Values outside the range 1..4 cause a panic.
    
	@param ct The message type, e.g. tPush, tPullRequest or tPullReply.

    */
    public void setMsgType(int ct){
    	if (ct > 4 || ct < 1){
    	    log_.panic("setMsgType: illegal type: "+ct);
    	}
	    messageType_ = ct;
    }
    
    public int getMsgType(){
    	return messageType_;
    }
    
    public Event getEvent(){
    	return event_;
    }
    
    public void setEvent(Event event){
    	event_ = event;
    }

    public synchronized void pack() throws IOException {
        if (msgPacked_)
            return;
        //flush and close the stream
        //everything was written before
        outStream_.close();
        iBusByteArrayOutputStream reverted = new iBusByteArrayOutputStream(out_.size()+getHeaderSize());
        ObjectOutputStream revertedStr = new ObjectOutputStream(reverted);
        revertedStr.writeUTF(getDestination().toString());
        revertedStr.writeLong(seqNum_);
        revertedStr.writeInt(event_.id());
        revertedStr.writeInt(messageType_);
        revertedStr.writeUTF(getStack().getStackURL().toString());
        if (event_.id()!=2)
            revertedStr.writeObject(event_);
        DataOutputStream os = new DataOutputStream(reverted);
        revertedStr.flush();
        // append the data chunks in reverse order of writing
        for (int i = nextChunk_; i >=0; i-- )
            os.write(out_.getBuf(),chunkStart_[i],i==nextChunk_?out_.size()-chunkStart_[i]:chunkStart_[i+1]-chunkStart_[i]);
        os.close();
        nextChunk_=-1;
        out_=reverted;
        outStream_ = revertedStr;
        msgPacked_=true;
        revertedStr.flush();
    }
    
    public synchronized void unpack(byte[] inData, int len) throws IOException, ClassNotFoundException {
        inBuf_ = inData;
        in_ = new ByteArrayInputStream(inBuf_);
        inStream_ = new ObjectInputStream(in_);
        inStream_.setObjectInputFilter(filter_);
        int eventType;
        try {
            iBusURL destination = new iBusURL(inStream_.readUTF());
            setDestination(destination);
            seqNum_=inStream_.readLong();
            eventType = inStream_.readInt();
            messageType_ = inStream_.readInt();
            iBusURL senderURL = new iBusURL(inStream_.readUTF());
            setSender(senderURL);
        }
        catch(MalformedURLException e) {
            log_.panic("unpack: Internal error: "+e);
            return;
        }
        event_=this;
        if (eventType!=2){
            event_=(Event)inStream_.readObject();
            //the stack is not carried over by deserialization
            event_.setStack(getStack());
        }
        msgPacked_=true;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
	pack(); 
	if (outStream_ != null) { // msg was built here, not by a peer, so write outData
            out.writeInt(outSize());
            out.write(outData(), 0, outSize());
        } else { // received message, just repeat the incoming data
            out.writeInt(inSize());
            out.write(inData(), 0, inSize());
        }
    }
    
    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException  {
        int datasz = in.readInt();
        byte [] databuf = new byte[datasz];
        in.readFully(databuf);
        unpack(databuf,datasz);
    }

    private long seqNum_ = -1;
    private int eventType_ = 2;
    private Event event_; 
	private int messageType_ = MessageEvent.tPush; // defaults to one way

    /** Outgoing bytes; packed header and data after pack(). */
    private transient iBusByteArrayOutputStream out_;
    private ObjectOutputStream outStream_;
    private static final int minDataSize_ = 512;
    //Packed impl
    private ByteArrayInputStream in_;
    private ObjectInputStream inStream_;
    private byte[] inBuf_;

    /** Initial number of chunks; outStream() grows the array. */
    private static final int maxChunks_ = 16;
    private int[] chunkStart_;
    private int nextChunk_ = -1;
    private boolean msgPacked_ = false;
    
    /** The classes that a received message may hold: iBus's own and
	java.lang's and java.util's, and arrays of them or of primitives.
	Set on every stream that reads a message's data. */
    public static final ObjectInputFilter filter_ =
	ObjectInputFilter.Config.createFilter("iBus.**;java.lang.*;java.util.*;!*");

    static Log log_ = new Log("MessageEvent");
}
