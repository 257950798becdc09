/*
 * Keeps one member's entry in a group view: its URL, listener and talker roles, when it was last
 * heard from, a heartbeat sequence counter and its registration ID. The role setters mark the
 * owning group info's view as changed, so the next delivery of local view changes reports the new
 * roles.
 */
package iBus.layers;

import iBus.iBusURL;

/**
 * holds information about a member in a group
 */
class REACH_GroupMember {
    /**
     * Constructor for a group member
     */
    REACH_GroupMember(iBusURL member, boolean isListener,
                      boolean isTalker, REACH_GroupInfo gi, int rid) {
        memberURL_ = member;
        isListener_ = isListener;
        isTalker_ = isTalker;
        groupInfo_ = gi;
        registrationID_ = rid;
        // Stamping here gives a new member a full timeout before failure detection can drop it.
        doTimestamp();
    }

    protected iBusURL getMemberURL() {
        return memberURL_;
    }

    protected long getTimestamp() {
        return timestamp_;
    }

    protected void doTimestamp() {
        timestamp_ = System.currentTimeMillis();
    }

    protected long nextHBSeqNum() {
        // Post-increment, so the first heartbeat carries 0, then 1, 2 and so on.
        return nextHBSeqNum_++;
    }


    boolean isListener() {
        return isListener_;
    }

    void setIsListener(boolean isListener) {
        // Only a real change flags the view, so heartbeats that repeat the same role trigger no
        // new view.
        if (isListener_ != isListener) {
            groupInfo_.setViewChanged(true);
        }
        isListener_ = isListener;
    }

    void setIsTalker(boolean isTalker) {
        if (isTalker_ != isTalker) {
            groupInfo_.setViewChanged(true);
        }
        isTalker_ = isTalker;
    }

    boolean isTalker() {
        return isTalker_;
    }

    /*
     * we do not support comparing GroupMembers because we store/retrieve
     * them on hashtables.
     * This function should never be called.
     */
    public boolean equals(Object gi) {
        if (this == gi) return true;
        REACH.log_.panic(
                "REACH_GroupMember.equals called. Internal error");
        return false;
    }

    /**
     * A heartbeat with a higher ID than this makes the member be removed and added again.
     */
    protected int getRegistrationID() {
        return registrationID_;
    }

    private REACH_GroupInfo groupInfo_;
    private iBusURL memberURL_;
    private boolean isListener_;
    private boolean isTalker_;
    private long timestamp_;
    private long nextHBSeqNum_;
    private int registrationID_;
}
