/*
 * Carries the sender's listener and talker roles and registration ID inside each heartbeat; it is
 * serialized with the event, and receivers read it back to update their entry.
 */
package iBus.layers;

import java.io.Serializable;

/**
 * holds the data sent with the heartbeat event.
 */
class REACH_HbeatParam implements Serializable {
    /**
     * Constructor for a heartbeat param
     */
    protected REACH_HbeatParam(boolean isListener, boolean isTalker, int rid) {
        isListener_ = isListener;
        isTalker_ = isTalker;
        registrationID_ = rid;
    }

    protected boolean getIsListener() {
        return isListener_;
    }

    protected boolean getIsTalker() {
        return isTalker_;
    }

    protected int getRegistrationID() {
        return registrationID_;
    }

    /**
     * Fixed, so sender and receiver agree on the serialized form.
     */
    static final long serialVersionUID =
            3944715103296691248L;

    private boolean isListener_;
    private boolean isTalker_;
    private int registrationID_;
}
