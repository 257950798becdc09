package iBus.layers;

import iBus.iBusURL;

/**
 * Holds information about a receiver and the latest epoch
 * it acknowledged.
 */
class ReceiverInfo {
    protected ReceiverInfo(iBusURL rcv) {
        receiver_ = rcv;
    }

    protected iBusURL getReceiverURL() {
        return receiver_;
    }

    protected long getAckedEpoch() {
        return ackedEpochStart_;
    }

    /**
     * sets the epoch the receiver requested a retransmission for.
     * if epochStart is bigger than the last acknowledged epoch, it
     * is set
     */
    protected void setAckedEpoch(long epochStart) {
        NAK.log_.info("setAckedEpoch: epochStart: " +
                epochStart +
                ", ackedEpochStart: " + ackedEpochStart_);
        if (epochStart > ackedEpochStart_) {
            ackedEpochStart_ = epochStart;
        }
    }

    private final iBusURL receiver_;

    private boolean ackedEpoch_ = false;

    private long ackedEpochStart_ = -1;
}
