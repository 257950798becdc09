package iBus;

/**
   Tells a receiver that a range of sequence numbers on a channel
   cannot be retransmitted any more.
*/

public class LostMessage extends Event {

    static final long serialVersionUID = 8003425129841066207L;

    public LostMessage(Stack stack,
                       long from,
                       long to,
                       iBusURL destination,
                       iBusURL channel) {
        super(stack, destination);
        from_ = from;
        to_ = to;
        channel_ = channel;
    }

    public long getFromSeq(){
        return from_;
    }

    public void setFromSeq(long f){
        from_ = f;
    }

    public long getToSeq(){
        return to_;
    }

    public iBusURL getChannel(){
        return channel_;
    }

    public int id(){
        return 7;
    }

    private long from_ = -1;
    private long to_ = -1;
    private iBusURL channel_;
}
