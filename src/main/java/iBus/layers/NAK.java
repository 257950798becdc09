/*
 * Implements a reliable-multicast protocol layer that sits in a stack between the layers above()
 * and below(). Downward calls keep per-channel state in two tables: a ChannelInfo for each channel
 * this node talks on, and an IncomingChecker for each channel it listens on. Upward events are
 * dispatched by numeric id. Messages, heartbeats and lost-message events go to a per-sender
 * SenderInfo. Retransmit requests, acks and views go to the channel's ChannelInfo. Events left
 * unhandled pass up. dnInit must run before dnTerminate, because it starts the daemon thread that
 * sends idle heartbeats and that dnTerminate stops.
 */
package iBus.layers;

import iBus.Acknowledgement;
import iBus.Event;
import iBus.HeartbeatEvent;
import iBus.Log;
import iBus.LostMessage;
import iBus.MessageEvent;
import iBus.ProtocolObject;
import iBus.RetransmitReq;
import iBus.View;
import iBus.exception.AlreadyRegistered;
import iBus.exception.AlreadySubscribed;
import iBus.exception.CommException;
import iBus.exception.NotRegistered;
import iBus.exception.NotSubscribed;
import iBus.iBusURL;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements NAK based reliable multicast protocol.
 * <p>
 *
 * This layer has several configurable properties: <br>
 * <ul>
 * <li> dnInit("tag"): "NAK",
 * <li> dnInit("epochsz"): number of messages, default 200
 * <li> dnInit("hbinterval"): number of msec between
 * heartbeats, default 5000
 * <li> dnInit("idleinterval"): number of msec to send idle messages if we have not sent anything, default 3000
 * <li> dnInit("senddelay"): number of msec to wait before sending a message (to prime the protocol), default 0
 * <li> dnInit("retrinterval"): number of msec to wait before retransmitting unacked messages,  default 10000
 * <li> dnInit("statistics"): 1 to compile statistics, 0 to not, default 0
 * <li> dnInit("flowcontrol"): 1 to do flow control, 0 to not, default 1
 * </ul>
 *
 * <p>
 *
 */

public class NAK extends ProtocolObject implements Runnable {
  
    public NAK () {
        super ("NAK");
    }
  
    /**
     * Each property is optional, so an absent one keeps its field default. This layer is
     * configured first, then the layer below, and only then does the heartbeat thread start, so
     * its first dnPush goes to an initialized layer.
     */
    public synchronized void dnInit() {

        // Passes the space-separated list of property names this layer accepts.
        this.checkNameValueList("epochsz hbinterval idleinterval senddelay retrinterval statistics flowcontrol");
        
        Integer intVal;

        if ((intVal = getValueAsInt("epochsz")) != null) {
            log_.info("dnInit: setting epochsz to " + intVal.intValue() + " messages");
            epochSize_ = intVal.intValue();
            if (epochSize_ < 1) { log_.panic("dnInit: epochsz must be > 0"); }
        }
        
        if ((intVal = getValueAsInt("hbinterval")) != null) {
            log_.info("dnInit: setting hbinterval to " + intVal.intValue() + " msec");
            hbInterval_ = intVal.intValue();
            if (hbInterval_ < 1) { log_.panic("dnInit: hbinterval must be > 0"); }
        }

        if ((intVal = getValueAsInt("idleinterval")) != null) {
            log_.info("dnInit: setting idleinterval to " + intVal.intValue() + " msec");
            idleInterval_ = intVal.intValue();
            if (idleInterval_ < 1) { log_.panic("dnInit: idleinterval must be > 0"); }
        }

        if ((intVal = getValueAsInt("senddelay")) != null) {
            log_.info("dnInit: setting senddelay to " + intVal.intValue() + " msec");
            sendDelay_ = intVal.intValue();
            if (sendDelay_ < 0) { log_.panic("dnInit: senddelay must be >= 0"); }
        }

        if ((intVal = getValueAsInt("retrinterval")) != null) {
            log_.info("dnInit: setting retrinterval to " + intVal.intValue() + " msec");
            retrInterval_ = intVal.intValue();
            if (retrInterval_ < 1) { log_.panic("dnInit: retrinterval must be > 0"); }
        }

        if ((intVal = getValueAsInt("statistics")) != null) {
            log_.info("dnInit: setting statistics to " + intVal.intValue());
            // Only 0 and 1 are accepted. Any other value logs a panic, and statistics_ is then set
            // to false because the value is not 1.
            if(intVal.intValue() != 1 && intVal.intValue() != 0) {
                log_.panic("dnInit: statistics must 1 or 0");
            }
            statistics_ = intVal.intValue() == 1;
        }

        if ((intVal = getValueAsInt("flowcontrol")) != null) {
            log_.info("dnInit: setting flowcontrol to " + intVal.intValue());
            if(intVal.intValue() != 1 && intVal.intValue() != 0) {
                log_.panic("dnInit: flowcontrol must 1 or 0");
            }
            doFlowControl_ = intVal.intValue() == 1;
        }

        if (below() != null)
            below().dnInit();
        
        // start timer
        log_.junk("dnInit: starting hb thread");
        // A daemon thread does not keep the JVM alive once other threads finish.
        hbThread_ = new Thread(this);
        hbThread_.setDaemon(true);
        hbThread_.start();
    }

    /**
     * Stops the heartbeat thread with the deprecated Thread.stop, hence the suppression, then
     * terminates the layer below. It assumes dnInit ran, since hbThread_ is null until then.
     */
    @SuppressWarnings("deprecation")
	public void dnTerminate()
    {
        log_.info("dnTerminate called");
        hbThread_.stop();
        hbThread_ = null;
        if (below() != null)
            below().dnTerminate();
    }
    
    /**
     * Keeps one IncomingChecker per channel, and a duplicate subscription throws before anything
     * reaches below. upHandleEvent also creates checkers for messages on unknown channels, so a
     * subscribe after such a message throws AlreadySubscribed.
     */
    public synchronized void dnSubscribe ( iBusURL channel)
        throws AlreadySubscribed, CommException
    {
        log_.junk ("dnSubscribe: " + channel);
        if ( incomingCheckers_.containsKey ( channel))
        {
            throw new AlreadySubscribed (channel.toString());
        }

        incomingCheckers_.put ( channel, new IncomingChecker ( channel, this));

        if (below() != null)
            below().dnSubscribe (channel);
    }

    public synchronized void dnUnsubscribe ( iBusURL channel)
        throws NotSubscribed, CommException
    {
        log_.info ("dnUnsubscribe: " + channel);
        // Hashtable.remove returns null when no checker existed, which signals that the channel
        // was never subscribed.
        if ( incomingCheckers_.remove ( channel) == null)
        {
            throw new NotSubscribed (channel.toString());
        }
        if (below() != null)
            below().dnUnsubscribe (channel);
    }

    /**
     * A ChannelInfo left obsolete by an unregister that still had outgoing messages is revived
     * with its state intact rather than replaced. A live one makes the call throw
     * AlreadyRegistered. New entries take the current epochSize_.
     */
    public synchronized void dnRegisterTalker ( iBusURL channel)
        throws AlreadyRegistered, CommException
    {
        log_.info ("dnRegisterTalker: " + channel);
        ChannelInfo ci = (ChannelInfo) channelInfos_.get(channel);
        if ( ci== null)
        {
            channelInfos_.put ( channel, new ChannelInfo( channel, epochSize_, this));
        }
        else {
            if (ci.isObsolete() == false)
                throw new AlreadyRegistered (channel.toString());

            ci.setObsolete(false);
        }
        
        if (below() != null)
            below().dnRegisterTalker ( channel);
    }

    /**
     * With nothing outgoing, the entry is removed and the layer below is unregistered while the
     * monitor is held. Otherwise the channel is marked obsolete, and blockTilEmpty waits outside
     * the NAK monitor, so synchronized methods such as retransmit handling can still run during
     * the wait.
     */
    public void dnUnregisterTalker ( iBusURL channel)
        throws NotRegistered, CommException
    {
        log_.info ("dnUnregisterTalker: " + channel);
        ChannelInfo ci;

        synchronized (this)  {
            if ( (ci = 
                  (ChannelInfo) channelInfos_.get(channel)) == null) {
                throw new NotRegistered (channel.toString());
            }

            if (ci.outgoingEmpty()) {
                log_.junk("dnUnregisterTalker: outgoingEmpty");
                channelInfos_.remove(channel);
                if (below() != null) {
                    below().dnUnregisterTalker ( channel);
                }
                return;
            }
        }
        
        ci.setObsolete(true);
        // With no receiver left to ack, checkAcks drops the ChannelInfo now.
        ci.checkAcks();
           
        ci.blockTilEmpty();

    }

    /**
     * Only the presence of a ChannelInfo is checked, so a channel marked obsolete but not yet
     * removed still accepts messages. The lookup relies on Hashtable's own synchronization rather
     * than the NAK monitor.
     */
    public void dnPush ( iBusURL channel, MessageEvent msg)
        throws CommException, NotRegistered
    {
        // find out if we're allowed to do this
        ChannelInfo ci;
        if ( (ci = (ChannelInfo)channelInfos_.get( channel)) == null) {
            throw new NotRegistered (channel.toString());
        }
        
        // do the outgoing window code
        ci.send( channel, msg);
    }

    //
    // This periodically sends out idle heartbeats
    //
    public void run() {
        // Loops until the thread is stopped. A failed sleep, such as an interrupt, is logged and
        // the loop goes on. hbInterval_ is re-read on each pass, so setHBInterval takes effect on
        // the next cycle.
        while (true) {
            hbThread();
            try {
                Thread.sleep( hbInterval_);
            }
            catch (Exception e) {
                log_.warn ("run: sleep failed: " + e);
            }
        }
    }

    // do the (blocking) work of the heartbeat thread
    protected void hbThread() {
        for (Enumeration e = channelInfos_.elements() ; e.hasMoreElements() ; ) {
            ChannelInfo ci = (ChannelInfo) e.nextElement();
            // Example: next seq 5, last send at 1000 ms, idleInterval_ 3000. At 4001 ms a
            // heartbeat goes out carrying seq 4, the last number actually used.
            if ((ci.getNextSeqNum() > 0) &&
                (ci.getLastSendT() + idleInterval_ < System.currentTimeMillis())) {
                log_.info("hbthread: sending idle heartbeat to " + ci.getChannel());
                HeartbeatEvent hb = new HeartbeatEvent(getStack(), getName(), ci.getChannel(), ci.getNextSeqNum() - 1);
                // The obsolete flag travels with the heartbeat, so receivers can tell that this
                // talker is unregistering.
                hb.setParam(new Boolean(ci.isObsolete()));
                MessageEvent msg = new MessageEvent(ci.getChannel(), getStack());
                msg.setEvent(hb);
                try {
                    if (below() != null)
                        below().dnPush( ci.getChannel(), msg);
                }
                catch (Exception ex) {
                    log_.warn("hbThread: dnPush failed: " + ex);
                }
            }
        }
    }

    // very simplistic
    protected int expectedInitialMsgs() {
        // Caps the epoch size at 20. For example, the default 200 gives 20 and epochsz 8 gives 8.
        return Math.min(epochSize_, 20);
    }
  
    /**
     * Events that reach a handled case and return are consumed. Cases ending in break, and the
     * default, fall through to the pass-up at the end.
     */
    public void upHandleEvent( Event event) {
        iBusURL sender = event.getSender();

        log_.junk("upHandleEvent: got event " + event.id());
        switch( event.id()) {
        case 2: // message
        {
            MessageEvent msg = (MessageEvent) event;
            iBusURL channel = msg.getDestination();
      
            log_.junk( "upHandleEvent: got message seq " + msg.getSeqNum());
            IncomingChecker in;
            SenderInfo si;
            // The monitor is held only for the table lookups and inserts; processMessage runs
            // outside it.
            synchronized (this) {
                if ( (in = (IncomingChecker)incomingCheckers_.get(channel)) == null) {
                    // no checker? Nobody subscribed?
                    log_.info ( "upHandleEvent: no IncomingChecker for " + channel);
                    // An unknown channel or sender gets a fresh checker or SenderInfo. Despite the
                    // log text, the message is still handed to processMessage below.
                    incomingCheckers_.put ( channel, in = new IncomingChecker (channel, this));
                }

                if ((si =  in.getSenderInfo( sender)) == null) {
                    // no sender?
                    log_.info ( "upHandleEvent: no view change for " + sender +
                                " yet. Discarding message");
                    in.putSenderInfo(si = new SenderInfo(sender, channel, this));
                }
            }
            si.processMessage(msg);
            return;
        }
        case 4: // heartbeat
        {
            HeartbeatEvent hb = (HeartbeatEvent) event;
            iBusURL channel = hb.getDestination();
            log_.info ( "upHandleEvent: got heartbeat on channel " +
                        channel + " from " + getName() + ": " + sender);
            // Only heartbeats created by a layer of this name are processed here; others break out
            // and pass up. Unlike messages, a heartbeat for an unknown channel or sender is
            // dropped and creates no state.
            if (hb.getCreator().equals(getName())) {
                IncomingChecker in;
                SenderInfo si;
                if ( (in = (IncomingChecker)incomingCheckers_.get(channel)) == null) {
                    // no checker?
                    log_.info ( "upHandleEvent: no IncomingChecker for " + channel);
                    return;
                }

                if ((si =  in.getSenderInfo( sender)) == null) {
                    // no sender?
                    log_.info ( "upHandleEvent: no view change for " + sender +
                                " yet. Discarding message");
                    return;
                }
                
                si.processHeartbeat (hb);
                return;
            }
        }
        break;
        default:
        break;
        // Handled under the monitor and never passed up, whether or not the channel has a
        // ChannelInfo.
        case 5: // retransmit request
        {
            RetransmitReq rr = (RetransmitReq) event;
            iBusURL channel = rr.getChannel();
            log_.info ( "upHandleEvent: got RetransmitReq for channel " +
                        channel + " from " + sender);
        
            synchronized (this) {
                ChannelInfo ci;
                if ( (ci = (ChannelInfo)channelInfos_.get(channel)) != null) {
                    ci.processRetransmitReq(rr);
                    return;
                }
                else {
                    log_.info ( "upHandleEvent: no ChannelInfo for " + channel);
                    return;
                }
            }
        }
        case 7: // lost message
        {
            // give up trying to re-transmit the message

            LostMessage lm = (LostMessage) event;
            iBusURL channel = lm.getChannel();
            log_.info ( "upHandleEvent: got a LostMessage event for channel " +
                        channel + " from " + sender);

            IncomingChecker in;
            SenderInfo si;
            if ((in = (IncomingChecker)incomingCheckers_.get(channel)) == null) {
                // no checker? Nobody subscribed?
                log_.panic ( "upHandleEvent: no IncomingChecker for " + channel +
                             ". Internal error");
            }
            if ((si =  in.getSenderInfo( sender)) == null) {
                // no sender?
                log_.info ( "upHandleEvent: no view change for " + sender +
                            " yet. Discarding evLostMessage");
                return;
            }

            // A LostMessage whose range ends before the sender's current epoch start refers to
            // messages already behind the epoch. It is consumed here, as the log says, as the
            // result of a duplicate retransmit request.
            if (lm.getToSeq() < si.getEpochStart()) {
                log_.info( "upHandleEvent: got lost message event for duplicate retransmit request");
                return;
            }

            // When processLostMessage returns false, the event breaks out and continues to the
            // layer above.
            if (si.processLostMessage(lm)) {
                // handled here, so it is not passed up
                return;
            }
        }
        break;
        // A view is given to both the sending-side ChannelInfo and the receiving-side
        // IncomingChecker for the channel, either of which may be absent, and is then always
        // passed up.
        case 8: // view change
        {
            View v = (View) event;
            iBusURL channel = v.getChannel();

            log_.junk("upHandleEvent: got View change for channel " + channel + 
                      ". Num listeners: " + v.numListeners() + ", num talkers: " + v.numTalkers());
            ChannelInfo ci;
            if ((ci = (ChannelInfo)channelInfos_.get(channel)) != null) {
                ci.processView( v);
            }
            else {
                log_.junk("upHandleEvent: no channel info for " + channel);
            }
            IncomingChecker in;
            if ((in = (IncomingChecker)incomingCheckers_.get(channel)) != null) {
                in.processView( v);
            }
            else {
                log_.junk("upHandleEvent: no incoming checker for " + channel);
            }
        }
        break;
        case 9: // acknowledgement
        {
            // An ack records the receiver's acknowledged sequence number, then lets the channel
            // re-evaluate all acks. It is never passed up, even when the receiver is unknown.
            Acknowledgement a = (Acknowledgement) event;
            iBusURL channel = a.getChannel();

            log_.info ( "upHandleEvent: got Ack for channel " +
                        channel + " from " + sender);
            
            ChannelInfo ci;
            if ((ci = (ChannelInfo)channelInfos_.get(channel)) == null) {
                log_.info ( "upHandleEvent: no ChannelInfo for " + channel);
                return;
            }
            ReceiverInfo ri;
            if ((ri = ci.getReceiverInfo(a.getSender())) != null) {
                ri.setAckedEpoch(a.getSeqNum());
                ci.checkAcks();
            }
            else {
                log_.info("upHandleEvent: no ReceiveInfo for " + a.getSender());
            }
            return;
        }
        }
        // not handled here. Pass up
        if (above() != null)
            above().upHandleEvent(event);
    }
  
    public int getEpochSize() {
        return epochSize_;
    }

    public int getHBIntarval() {
        return hbInterval_;
    }

    public void setHBInterval(int hi) {
        hbInterval_ = hi;
    }

    public int getIdleIntarval() {
        return idleInterval_;
    }

    public void setIdleInterval(int ii) {
        idleInterval_ = ii;
    }

    public int getSendDelay() {
        return sendDelay_;
    }

    public void setSendDelay(int sd) {
        sendDelay_ = sd;
    }

    public void setStatistics(boolean on) {
        statistics_ = on;
    }

    public boolean isStatistics() {
        return statistics_;
    }

    public boolean isExpectInitialMessages() {
        return expectInitialMessages_;
    }
  
    public void setExpectInitialMessages(boolean on) {
        expectInitialMessages_ = on;
    }

    public int getRetrInterval() {
        return retrInterval_;
    }

    /**
     * Assigns the retransmit interval despite the getter-style name.
     */
    public void getRetrInterval(int ri) {
        retrInterval_ = ri;
    }

    public boolean isFlowControl() {
        return doFlowControl_;
    }

    /**
     * Returns the live table rather than a copy, so callers see and affect this layer's
     * registrations.
     */
    protected Hashtable getChannelInfos() {
        return channelInfos_;
    }

    /**
     * Read only when a ChannelInfo is created, so each channel keeps the epoch size in effect at
     * its registration.
     */
    private int epochSize_ = 200;
    private int hbInterval_ = 5000;
    private int idleInterval_ = 3000;
    private int sendDelay_ = 0;
    private int retrInterval_ = 10000;
    private boolean statistics_ = false;
    private boolean doFlowControl_ = true;
    /**
     * Only read and written through its accessors in this class.
     */
    private boolean expectInitialMessages_ = false;
    /**
     * iBusURL -> ChannelInfo
     */
    private Hashtable channelInfos_ = new Hashtable(10);
  
    /**
     * iBusURL -> IncomingChecker
     */
    private Hashtable incomingCheckers_ = new Hashtable(10);
  
    /**
     * Created by dnInit and cleared by dnTerminate; it runs this object's run loop.
     */
    private Thread hbThread_;  // heartbeat thread

    /**
     * One logger shared by all NAK instances.
     */
    final static Log log_ = new Log("NAK", true);
}
