package iBus.layers;

import iBus.ChannelMember;
import iBus.Stack;
import iBus.View;
import iBus.iBusURL;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class GroupInfo is used to hold the currant view of a group.
 * It holds a homgeneous middleware specific view
 * which can be converted to a common ChannelMember view.
 */
class REACH_GroupInfo {
    /**
     * Constructor for a group info
     */
    protected REACH_GroupInfo(iBusURL channel, Stack stack) {
        channel_ = channel;
        stack_ = stack;
    }

    /**
     * Adds a new GroupMember to the group
     *
     * @param member The member URL to add
     */
    protected synchronized REACH_GroupMember addMember(
            iBusURL member, boolean isListener, boolean isTalker, int rid) {

        REACH_GroupMember gm;
        if ((gm = (REACH_GroupMember) members_.get(member)) != null)
        {
            if (isListener) gm.setIsListener(true);
            if (isTalker) gm.setIsTalker(true);
        } else {
            members_.put(member, gm = new REACH_GroupMember(member, isListener, isTalker, this, rid));
        }
        viewChanged_ = true;
        return gm;
    }

    protected synchronized REACH_GroupMember getMember(iBusURL member) {
        return (REACH_GroupMember) members_.get(member);
    }

    /**
     * removes a GroupMember from the group
     *
     * @param member The member URL to remove
     */
    protected synchronized void removeMember(iBusURL member) {
        if (!members_.containsKey(member)) {
            REACH.log_.panic("REACH_GroupInfo.removeMember: member " +
                    member.toString() + " not in view(internal error)");
        }
        members_.remove(member);
        viewChanged_ = true;
    }


    /**
     * converts the current group info to a common view.
     * Common means, that ChannelMember is used to hold the group
     * information, instead of the middleware specific REACH_GroupInfo.
     */
    protected synchronized View convertToView() {
        int i = 0;
        ChannelMember[] m = new ChannelMember[members_.size()];
        REACH_GroupMember gm;
        for (Enumeration e = members_.elements(); e.hasMoreElements();) {
            gm = (REACH_GroupMember) e.nextElement();
            m[i++] = new ChannelMember(
                    gm.getMemberURL(), gm.isListener(), gm.isTalker());
        }
        viewChanged_ = false;
        return new View(stack_, 0, m, viewID_++, channel_);
    }

    /**
     * if this flag is set, the view changed since the last convert call.
     */
    protected boolean viewChanged() {
        return viewChanged_;
    }

    protected void setViewChanged(boolean vc) {
        viewChanged_ = vc;
    }

    /*
     * we do not support comparing GroupInfos because we store/retrieve
     * them on hashtables.
     * This function should never be called.
     */
    public boolean equals(Object gi) {
        if (this == gi) return true;
        REACH.log_.panic(
                "REACH_GroupInfo.equals called. Internal error");
        return false;
    }

    /**
     * reference count procedures
     */
    protected void ref() {
        refcount_++;
    }

    protected int unref() {
        return --refcount_;
    }

    protected Hashtable members() {
        return members_;
    }

    protected iBusURL getHBChannel() {
        return REACH.heartBeatChannel(channel_);
    }

    public synchronized String toString() {
        REACH_GroupMember elem;
        int numListeners = 0;
        int numTalkers = 0;
        for (Enumeration e = members_.elements(); e.hasMoreElements();) {
            elem = (REACH_GroupMember) e.nextElement();
            if (elem.isListener()) numListeners++;
            if (elem.isTalker()) numTalkers++;
        }
        return "Groupinfo: listeners: " + numListeners + ", talkers: " + numTalkers;
    }

    /**
     * private variables
     */

    private iBusURL channel_;
    private Hashtable members_ = new Hashtable(10);
    private int viewID_;
    private boolean viewChanged_ = false;
    private int refcount_ = 1; // number of references to the channel

    // a GroupInfo must have a back pointer to the stack for converting the view
    // from REACH specific to common ChannelMember
    private final Stack stack_;
}
