package iBus;

import java.io.Serializable;

/** Base class of the events that travel through a stack. The
 * destination and the sender travel with a serialized event; the
 * stack does not.
 */
public abstract class Event implements Serializable {

    static final long serialVersionUID = 4177425311628497281L;

    /** Constructs an event with no stack, destination or sender
     * (used before unserializing). */
    public Event() { }

    /** Constructs an event at a stack, with the stack's URL as
     * the sender.
     * @param stack The stack at which the event is created.
     * @param destination Where the event goes.
     */
    public Event(Stack stack, iBusURL destination) {
	stack_ = stack;
	destination_ = destination;
	sender_ = stack.getStackURL();
    }

    /** Returns the event type: 2 message, 4 heartbeat, 5 retransmit
     * request, 6 retransmit, 7 lost message, 8 view, 9 acknowledgement.
     */
    public abstract int id();

    public iBusURL getDestination() {
	return destination_;
    }

    public void setDestination(iBusURL destination) {
	destination_ = destination;
    }

    public iBusURL getSender() {
	return sender_;
    }

    public void setSender(iBusURL sender) {
	sender_ = sender;
    }

    public Stack getStack() {
	return stack_;
    }

    public void setStack(Stack stack) {
	stack_ = stack;
    }

    private iBusURL destination_;
    private iBusURL sender_;
    private transient Stack stack_;
}
