/*
 * Holds, for one sender on one channel, the last sequence number received in order.
 */
package iBus.layers;

import iBus.iBusURL;

class SEQCHK_SenderInfo {
  SEQCHK_SenderInfo(iBusURL channel, iBusURL sender, SEQCHK owner) {
    channel_ = channel;
    sender_ = sender;
    // The value -1 means nothing has arrived yet, so the first message sets the number directly
    // instead of incrementing it.
    lastInOrderSeq_ = -1;
    owner_ = owner;
  }

  protected iBusURL getChannel() {
    return channel_;
  }

  protected iBusURL getSender() {
    return sender_;
  }

  protected long getLastInOrderSeq() {
    return lastInOrderSeq_;
  }
  protected void setLastInOrderSeq(long seq) {
    lastInOrderSeq_ = seq;
  }

  protected void incLastInOrderSeq() {
    lastInOrderSeq_++;
  }

  private iBusURL channel_;
  private iBusURL sender_;
  private long lastInOrderSeq_;

  private SEQCHK owner_;
}
