/*
 * Wraps a MessageEvent so that it can travel as an event of its own, with id 6. Serialization
 * writes the message's packed bytes after their length. Reading rebuilds a new MessageEvent by
 * unpacking those bytes.
 */
package iBus;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Event carrying a MessageEvent to be retransmitted.
 * The message is serialized in packed form.
 */
public class Retransmit extends Event {

    static final long serialVersionUID = 2946918233106592005L;

    public Retransmit(MessageEvent msg, iBusURL destination){
        super(msg.getStack(), destination);
        msg_ = msg;
    }

    public Retransmit() {}

    public MessageEvent getMessage(){
        return msg_;
    }

    public int id(){
        return 6;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // pack() must run first so that outData holds the header followed by the data chunks; a
        // message that is already packed is left as it is.
        msg_.pack();
        out.writeInt(msg_.outSize());
        out.write(msg_.outData(), 0, msg_.outSize());
    }
    
    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException  {
        int datasz = in.readInt();
        byte [] databuf = new byte[datasz];
        in.readFully(databuf);
        // unpack reads the destination, sequence number, types and sender back from the packed
        // header.
        msg_ = new MessageEvent();
        msg_.unpack(databuf,datasz);
    }
    
    private MessageEvent msg_;    
    
    static transient Log log_ = new Log("Retransmit");    
}
