/*
 * Event asking for the messages on a channel to be sent again, over the sequence numbers from
 * from_ to to_, with id 5.
 */
package iBus;

/**
   Retransmission request for a range of sequence numbers.
*/

public class RetransmitReq extends Event {
    
    static final long serialVersionUID = -2221040070306249234L;
    
    public RetransmitReq(Stack stack,
                         long from,
                         long to,
                         iBusURL destination,
                         iBusURL channel) {
        super(stack, destination);
        from_ = from;
        to_ = to;
        channel_ = channel;
    }
    
    public RetransmitReq() {} // construct before unserialize
    
    public long getFromSeq(){
        return from_;
    }
    
    public void setFromSeq(long f){
        from_ = f;
    }
    
    public long getToSeq(){
        return to_;
    }
    
    public void setToSeq(long t){
        to_ = t;
    }
    
    public iBusURL getChannel(){
        return channel_;
    }
    
    public int id(){
        return 5;
    }
    
    /**
     * Only the range is compared, so channel and destination are ignored; for example, requests
     * for 3..7 on two different channels are equal.
     */
    public boolean equals(Object rreq){
    	if(this==rreq)
    	    return true;
    	if(!(rreq instanceof RetransmitReq))
    	    return false;
    	else
        return (from_==((RetransmitReq)rreq).from_ && to_==((RetransmitReq)rreq).to_);
    }
    
        
    /**
     * Both bounds stay -1 until the constructor or the setters set them, and no check ties from_
     * to to_.
     */
    private long from_ = -1;
    private long to_ = -1;
    private iBusURL channel_;
}
