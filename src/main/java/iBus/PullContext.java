package iBus;

import java.io.Serializable;

/** Context of a pull request: holds the sender's ID
	and the channel to put the reply on. */
public class PullContext implements Serializable {

    static final long serialVersionUID = -454401723299220570L;

    public PullContext(String senderID,iBusURL replyChannel) {
        senderID_=senderID;
        replyChannel_=replyChannel;
    }

    public PullContext() {
        senderID_="";
        replyChannel_=iBusURL.NULL_URL;
    }

    public String getSenderID() {
        return senderID_;
    }
    public iBusURL getReplyChannel() {
        return replyChannel_;
    }

    private String senderID_;
    private iBusURL replyChannel_;
}
