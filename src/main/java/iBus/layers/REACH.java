package iBus.layers;

import iBus.Event;
import iBus.HeartbeatEvent;
import iBus.Log;
import iBus.MessageEvent;
import iBus.ProtocolObject;
import iBus.View;
import iBus.exception.AlreadyRegistered;
import iBus.exception.AlreadySubscribed;
import iBus.exception.CommException;
import iBus.exception.NotRegistered;
import iBus.exception.NotSubscribed;
import iBus.iBusURL;
import iBus.iBusURLFactory;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * REACH provides membership services and failuredetection for the stack.
 * <p>
 * <b>Configuration parameter:</b>
 * <ul>
 * <li> <b>hbeat [milliseconds]</b>: The heartbeat is sent every
 * "hbeat" milliseconds. Default: 2000
 * <li> <b>timeout [milliseconds]</b>: After no hearing from a remote
 * member for a time of "timeout" milliseconds,
 * the REACH layer will remove the remote member from the local view of the
 * group. Default: "8 * hbeat"
 * <li> <b>fdetect [0,1]</b>: If this parameter is set to 1,
 * members are removed from the group view
 * using the timeout mechanism as described above. If this parameter
 * is set to 0, the timeout mechanism is switched off. Note that in this
 * case if a member goes down normally, i.e. calls stack.dnTerminate, REACH
 * will be informed about this via dnUnsubscribe or dnUnregisterTalker. If
 * the member terminates unexpectedly, without calling dnTerminate, nobody
 * will be informed. Default: 1
 * </ul>
 */
public class REACH extends ProtocolObject implements Runnable {

    /**
     * Creating a new REACH
     */
    public REACH() {
        super("REACH");
    }

    /**
     * called at startup time once.
     * Takes the timeout, hbeat and fdetect parameters.
     */
    public synchronized void dnInit() {
        checkNameValueList("hbeat timeout fdetect");
        Integer intval;
        if ((intval = getValueAsInt("hbeat")) != null) {
            log_.info("dnInit: setting hbeat to " + intval + " milliseconds");
            if (intval.intValue() <= 0) {
                log_.panic("dnInit: hbeat must be > 0");
            }
            hbInterval_ = intval.intValue();
            timeout_ = 8 * hbInterval_;
        }
        if ((intval = getValueAsInt("timeout")) != null) {
            log_.info("dnInit: setting timeout to " +
                    intval + " milliseconds");
            if (intval.intValue() <= 0) {
                log_.panic("dnInit: timeout must be > 0");
            }
            timeout_ = intval.intValue();
        }
        if ((intval = getValueAsInt("fdetect")) != null) {
            log_.info("dnInit: setting fdetect to " + intval);
            if (intval.intValue() != 1 && intval.intValue() != 0) {
                log_.panic("dnInit: fdetect must 1 or 0");
            }
            fdetect_ = intval.intValue() == 1;
        }

        if (below() != null) {
            below().dnInit();
        }
    }

    /**
     * Called at shutdown time
     */
    public void dnTerminate() {
        log_.info("dnTerminate called");
        hbThreadExit_ = true;
        if (hbThread_ != null) {
            hbThread_.stop();
        }
        hbThread_ = null;
        if (below() != null) {
            below().dnTerminate();
        }
    }

    /**
     * New stack protocol interface method:
     * Allows a local member to subscribe to a channel
     *
     * @param channel The channel to subscribe to
     * @exception AlreadySubscribed Thrown if we're already subscribed to the channel
     * @exception CommException Thrown if communication with the group went wrong
     */
    public synchronized void dnSubscribe(iBusURL channel)
            throws AlreadySubscribed, CommException {
        log_.info("dnSubscribe: " + channel);
        startHeartbeat(channel, true, false, registrationID_);
        if (below() != null) {
            below().dnSubscribe(channel);
        }
    }

    /**
     * New stack protocol interface method:
     * Remove a subscription.
     *
     * @param channel Channel to unsubscribe
     * @exception NotSubscribed Thrown if we are not subscribed to the channel
     * @exception CommException Thrown if communication with the group went wrong
     */
    public synchronized void dnUnsubscribe(iBusURL channel)
            throws NotSubscribed, CommException {
        log_.info("dnUnsubscribe: " + channel);
        registrationID_++;
        if (!stopHeartbeat(channel, true, false)) {
            throw new NotSubscribed(channel.toString());
        }
        if (below() != null) {
            below().dnUnsubscribe(channel);
        }
    }

    /**
     * New stack protocol interface method:
     * This method allows a the calling stack to send messages
     * to a specific group without being a member of the group.
     * The message will be multicast to the group without
     * actually joining it. To remove a group from the stack,
     * use the dnUnregisterTalker method.
     *
     * @param channel Channel to register as talker
     * @exception AlreadyRegistered Thrown if we are already joined to the requested channel.
     * @exception CommException Thrown if communication with the group went wrong
     */
    public synchronized void dnRegisterTalker(iBusURL channel)
            throws AlreadyRegistered, CommException {
        log_.info("dnRegisterTalker: " + channel);
        startHeartbeat(channel, false, true, registrationID_);
        if (below() != null) {
            below().dnRegisterTalker(channel);
        }
    }

    /**
     * New stack protocol interface method:
     * Forces an stack to stop sending messages
     * to the requested group.
     *
     * @param channel Channel to unregister as talker
     * @exception NotRegistered Thrown if we were not registered for the group
     * @exception CommException Thrown if communication with the group went wrong
     */
    public synchronized void dnUnregisterTalker(iBusURL channel)
            throws NotRegistered, CommException {
        log_.info("dnUnregisterTalker: " + channel);
        registrationID_++;
        if (!stopHeartbeat(channel, false, true)) {
            throw new NotRegistered(channel.toString());
        }
        if (below() != null) {
            below().dnUnregisterTalker(channel);
        }
    }

    /**
     * called when a message from the stack below has arrived. We are only
     * interested in messages from another REACH layer deeper in the stack. (only
     * those really matter).
     */
    public void upHandleEvent(Event event) {
        if (event.id() == 4) {
            HeartbeatEvent hb = (HeartbeatEvent) event;
            log_.junk(
                    "upHandleEvent: got heartbeat from layer " + hb.getCreator());
            if (hb.getCreator().equals(getName())) {
                log_.junk("upHandleEvent: got heartbeat from: " + hb.getSender() + ", channel: " + hb.getDestination());
                REACH_GroupInfo gi;
                if ((gi = getGroupInfo(hb.getDestination())) != null) {
                    REACH_HbeatParam param = (REACH_HbeatParam) hb.getParam();
                    boolean isListener = param.getIsListener();
                    boolean isTalker = param.getIsTalker();
                    REACH_GroupMember gm;
                    int rid = param.getRegistrationID();
                    log_.junk("upHandleEvent: rid: " + rid);
                    if ((gm = gi.getMember(hb.getSender())) != null) {
                        if (rid > gm.getRegistrationID()) {
                            log_.info("upHandleEvent: " +
                                    hb.getSender() + " has a new " +
                                    "registrationID: " + rid + " > " +
                                    gm.getRegistrationID());
                            gi.removeMember(hb.getSender());
                            deliverLocalViewChanges();
                            gi.addMember(hb.getSender(), isListener, isTalker, rid);
                            deliverLocalViewChanges();
                        }
                        gm.setIsListener(isListener);
                        gm.setIsTalker(isTalker);
                        log_.junk("upHandleEvent: setting " +
                                gm.getMemberURL() + " to " +
                                (isListener ? "isListener " : " ") +
                                (isTalker ? "isTalker " : " "));
                        // just a note of this heartbeat
                        gm.doTimestamp();
                        log_.junk("upHandleEvent: timestamping " +
                                gm.getMemberURL());

                    } else {
                        log_.junk("upHandleEvent: first heartbeat from " +
                                hb.getSender() + " on channel " + hb.getDestination());
                        gi.addMember(hb.getSender(), isListener, isTalker, rid);
                    }
                }
                return;
            }
        } else if (event.id() == 2) {
            REACH_GroupInfo gi;
            if ((gi = getGroupInfo(heartBeatChannel(event.getDestination()))) != null) {
                log_.junk("got msg before 1st hb from " + event.getDestination());
                REACH_GroupMember gm;
                // we got a message from a member we do not know yet,
                // i.e. for which we didn't get a heartbeat yet.
                if ((gm = gi.getMember(event.getSender())) == null) {
                    gi.addMember(event.getSender(), false, true, 0);
                } else {
                    // refresh the timestamp, so the member counts
                    // as "alive", just as if we would
                    // have gotten a heartbeat
                    gm.doTimestamp();
                }
            } else {
                log_.junk("no group info for " + event.getDestination());
                setGroupInfo(gi = new REACH_GroupInfo(event.getDestination(), getStack()));
                log_.junk("adding " + event.getSender());
                gi.addMember(event.getSender(), false, true, 0);
            }
            deliverLocalViewChanges();
        }
        if (above() != null) {
            above().upHandleEvent(event);
        }
    }

    /**
     * hbeat thread function:
     * Aquire a snapshot of the current membership of the group.
     * Note that modifications however can occur while this function
     * is running (reported via views from upHandleEvent)
     */
    public void run() {
        REACH_GroupMember gm = null;
        while (true) {
            log_.junk("REACH.run");
            if (hbThreadExit_) { // exit thread
                return;
            }
            // check timeout for each group, send heartbeats for local members
            for (Enumeration e = groupinfos_.elements(); e.hasMoreElements();) {
                REACH_GroupInfo gi = (REACH_GroupInfo) e.nextElement();

                // look at each group member and remove member if no heartbeat
                // for more than timeout_ milliseconds
                for (Enumeration f = gi.members().elements(); f.hasMoreElements();) {
                    gm = (REACH_GroupMember) f.nextElement();
                    if (fdetect_ && (System.currentTimeMillis() >
                              gm.getTimestamp() + timeout_)) {
                        // no heartbeats for a looong time
                        log_.info("run: no heartbeats from " +
                                gm.getMemberURL() + " for " +
                                timeout_ + " milliseconds. cur: " + System.currentTimeMillis() +
                                ", stamp: " + gm.getTimestamp());

                        gi.removeMember(gm.getMemberURL());
                    }
                    // send heartbeat for local group member
                    if (gm.getMemberURL().equals(getStack().getStackURL())) {
                        sendHeartbeat(gm, gi.getHBChannel());
                    }
                }
            }
            deliverLocalViewChanges();
            try { // go to sleep
                Thread.sleep(hbInterval_);
            } catch (Exception x) {
            }
        }
    }

    /**
     * returns the current value of the hbeat parameter
     */
    public int getHbeat() {
        return hbInterval_;
    }

    /**
     * sets the current value of the hbeat parameter
     */
    public void setHbeat(int hbeat) {
        hbInterval_ = hbeat;
    }

    /**
     * returns the current value of the timeout parameter
     */
    public int getTimeout() {
        return timeout_;
    }

    /**
     * sets the current value of the timeout parameter
     */
    public void setTimeout(int timeout) {
        timeout_ = timeout;
    }

    /**
     * returns the current value of the fdetect parameter
     */
    public boolean isFdetect() {
        return fdetect_;
    }

    /**
     * sets the current value of the fdetect parameter
     */
    public void setFdetect(boolean fd) {
        fdetect_ = fd;
    }

    /** **************************************************************
     * protected methods
     * **************************************************************
     */

    /**
     * sends a heartbeat for a group member on the given channel.
     */
    protected void sendHeartbeat(REACH_GroupMember gm, iBusURL hbChannel) {
        if (below() == null) {
            return;
        }
        HeartbeatEvent hbeat = null;
        MessageEvent msg = null;

        // send local heartbeats to the heartbeat channel
        hbeat = new HeartbeatEvent(getStack(), getName(), hbChannel, gm.nextHBSeqNum());
        REACH_HbeatParam param = new REACH_HbeatParam(
                gm.isListener(), gm.isTalker(), gm.getRegistrationID());
        hbeat.setParam(param);
        log_.junk("run: sending hbeat to " + hbChannel);
        msg = new MessageEvent(hbChannel, getStack());
        msg.setEvent(hbeat);

        try {
            below().dnPush(hbChannel, msg);
        } catch (Exception x) {
            log_.warn("run: dnPush failed: " + x);
        }
    }

    /**
     * starts the heartbeat mechanism for a given channel and member.
     * Performed as soon as a group member registers its member status
     * with the layer.
     */
    protected void startHeartbeat(iBusURL channel, boolean isListener, boolean isTalker, int rid)
            throws CommException {
        REACH_GroupInfo gi;

        // start the heartbeat thread if necessary
        if (hbThread_ == null) {
            // no threads yet, start one
            log_.junk("startHeartbeat: starting hb thread");
            hbThread_ = new
                    Thread(this, "heartbeat");
            hbThread_.setPriority(Thread.MAX_PRIORITY);
            hbThread_.setDaemon(true);
            hbThread_.start();
        }

        if ((gi = getGroupInfo(heartBeatChannel(channel))) == null) {
            // no group member yet. Create a new one
            // create a first group info, subscribe to the underlying
            // hbeat channel and start the heartbeat thread
            setGroupInfo(gi = new REACH_GroupInfo(channel, getStack()));
            log_.junk("startHeartbeat: created GroupInfo for " + channel);
            try {
                if (below() != null) {
                    below().dnRegisterTalker(heartBeatChannel(channel));
                    below().dnSubscribe(heartBeatChannel(channel));
                }
            } catch (Exception e) {
                log_.warn("startHeartbeat: cannot subscribe " +
                        "to heartbeat channel: " +
                        heartBeatChannel(channel) + ": " + e.toString());
                throw new CommException(e.toString());
            }
        } else { // alreay registered for this channel, increase refcount
            gi.ref();
        }

        // setting member status
        try {
            REACH_GroupMember gm = gi.addMember(
                    getStack().getStackURL(), isListener, isTalker, rid);

            sendHeartbeat(gm, gi.getHBChannel());

        } catch (Exception x) {
            log_.panic("startHeartbeat: internal error: " + x);
        }
    }

    /**
     * stops the heartbeat mechanism between a member and a group.
     * Returns true if successful. False if an error (not subscribed, etc)
     * occured.
     */
    protected boolean stopHeartbeat(iBusURL channel, boolean isListener, boolean isTalker)
            throws CommException {
        REACH_GroupInfo gi;

        if ((gi = getGroupInfo(heartBeatChannel(channel))) == null) {
            // no group info stored
            log_.warn("stopHeartbeat: no subscription for " + channel);
            return false;
        } else {
            // decrease the number of references to that hbeat channel
            if (gi.unref() == 0) {
                // if there are no more registrations, stop heartbeating
                log_.info("stopHeartbeat: removed GroupInfo for " + channel +
                        ". There are still " + groupinfos_.size() + " GroupInfos");
                removeGroupInfo(channel);
                try {

                    if (below() != null) {
                        below().dnUnregisterTalker(heartBeatChannel(channel));
                        below().dnUnsubscribe(heartBeatChannel(channel));
                    }
                } catch (Exception e) {
                    log_.warn("stopHeartbeat: cannot unsubscribe " +
                            "from heartbeat channel: " +
                            heartBeatChannel(channel) + ": " + e.toString());
                    throw new CommException(e.toString());
                }
            } else {
                // still registered in its other role: drop this one
                REACH_GroupMember gm = gi.getMember(getStack().getStackURL());
                if (gm != null && isListener) gm.setIsListener(false);
                if (gm != null && isTalker) gm.setIsTalker(false);
            }
        }

        if (groupinfos_.size() == 0 && hbThread_ != null) {
            // no more registered channels. Stop the heartbeat thread
            log_.junk("stopHeartbeat: stoping hb thread");
            hbThread_.stop();
            hbThread_ = null;
        }

        return true;
    }

    /**
     * *****************************************************************
     * gets and sets the GroupInfo for the group identified by "member"
     * *****************************************************************
     */
    protected REACH_GroupInfo getGroupInfo(iBusURL member) {
        return (REACH_GroupInfo) groupinfos_.get(member);
    }

    /**
     * sets the new GroupInfo. Returns true if no previous groupinfo
     * existed for this goup, false otherwise.
     */
    protected synchronized boolean setGroupInfo(REACH_GroupInfo gi) {
        boolean ret = true;
        if (groupinfos_.containsKey(gi.getHBChannel())) {
            ret = false;
        }
        groupinfos_.put(gi.getHBChannel(), gi);
        return ret;
    }

    /**
     * removes the GroupInfo for a group
     */
    protected synchronized void removeGroupInfo(iBusURL member) {
        if (groupinfos_.remove(heartBeatChannel(member)) == null) {
            log_.panic("removeGroupInfo: cannot remove member " + member +
                    ". Internal error");
        }
    }

    /**
     * delivers any local view change. That is, view changes that occured
     * in modifications of the local view of the hbeat thread and
     * that have not yet delivered to the rest of the stack
     */
    protected void deliverLocalViewChanges() {
        for (Enumeration e = groupinfos_.elements(); e.hasMoreElements();) {
            REACH_GroupInfo gi = (REACH_GroupInfo) e.nextElement();
            if (gi.viewChanged()) {
                log_.junk("deliverLocalViewChanges: view " +
                        gi.getHBChannel() + " changed: " + gi);
                if (above() != null) {
                    View v = gi.convertToView();
                    above().upHandleEvent(v);
                }
            }
        }
    }

    /*
     * computes the full heartbeat address of a channel if the address is
     * not amcast, a private amcast address is assumed.
     */
    protected static iBusURL heartBeatChannel(iBusURL url) {
        iBusURL ret = null;
        try {
            if (url.isMulticastURL()) {
                ret = iBusURLFactory.create(
                        "iBus.layers.REACH", "0.5", url.getSubject(), url.getAddress(), url.getPort());
            } else {
                String addr = iBusURLFactory.createPrivateAddress("iBus.layers.REACH");
                ret = iBusURLFactory.create(
                        "iBus.layers.REACH", "0.5", url.toString(), addr);
            }
        } catch (Exception e) {
            log_.panic(
                    "heartBeatChannel: internal error: " + e.toString());
        }
        return ret;
    }

    /** ******************************************************************
     * private data members
     * ******************************************************************
     */

    private int hbInterval_ = 2000;
    private int timeout_ = 8 * hbInterval_;
    private boolean fdetect_ = true;
    private Hashtable groupinfos_ = new Hashtable(10);

    private Thread hbThread_; // the thread for heartbeating and failure detection
    private boolean hbThreadExit_ = false; // tells the thread it's time to die

    private int registrationID_; // grows with each dnUnsubscribe and dnUnregisterTalker call, so a new registration has a higher ID


    //
    // Error log
    //
    static Log log_ = new Log("REACH", true);
}
