package iBus;

/**
   Positive acknowledgement of a receiver: all messages of the epoch
   starting at the given sequence number arrived on the channel.
*/

public class Acknowledgement extends Event {

    static final long serialVersionUID = -7532601926284731466L;

    public Acknowledgement(Stack stack,
                           iBusURL destination,
                           iBusURL channel,
                           long seqNum) {
        super(stack, destination);
        channel_ = channel;
        seqNum_ = seqNum;
    }

    public iBusURL getChannel(){
        return channel_;
    }

    /** The start of the acknowledged epoch. */
    public long getSeqNum(){
        return seqNum_;
    }

    public int id(){
        return 9;
    }

    private iBusURL channel_;
    private long seqNum_;
}
