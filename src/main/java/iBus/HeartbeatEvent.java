package iBus;

import java.io.Serializable;

/**
   Heartbeat of a layer on a channel: the layer that created it, a
   sequence number, and a parameter of the creating layer's own.
*/

public class HeartbeatEvent extends Event {

    static final long serialVersionUID = 6360409129725185472L;

    public HeartbeatEvent(Stack stack,
                          String creator,
                          iBusURL destination,
                          long seqNum) {
        super(stack, destination);
        creator_ = creator;
        seqNum_ = seqNum;
    }

    /** Name of the layer that created this heartbeat. */
    public String getCreator(){
        return creator_;
    }

    public long getSeqNum(){
        return seqNum_;
    }

    public Serializable getParam(){
        return param_;
    }

    public void setParam(Serializable param){
        param_ = param;
    }

    public int id(){
        return 4;
    }

    private String creator_;
    private long seqNum_;
    private Serializable param_;
}
