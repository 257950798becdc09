/*
 * Collects the fragments received from one sender in arrival order. When assembleMessage is
 * called, it joins their payloads into one buffer, unpacks that buffer into a copy of the first
 * fragment's event, and hands the result to the layer above the FRAG master.
 */
package iBus.layers;

import iBus.MessageEvent;

import java.io.IOException;
import java.util.Vector;

/**
 * The sender queue will hold the received fragments from
 * a particular sender.
 */
class SenderQueue {
  protected SenderQueue(FRAG master) {
    master_ = master;
    queue_ = new Vector(20,100);
  }

  protected void appendFragment(MessageEvent msg) {
    queue_.addElement(msg);
  }

  protected int size() {
    return queue_.size();
  }

  /**
   * Assembles all the fragments stored in queue_ into one message
   */
  protected void assembleMessage() {
    // Note: first fragment used for tag, etc..
    MessageEvent msg = new MessageEvent((MessageEvent)queue_.firstElement());
    MessageEvent frag = null;
    // The buffer allows fragSize_ bytes per queued fragment, so 3 fragments with a fragSize_ of
    // 1000 give 3000 bytes.
    byte[] msgData = new byte[queue_.size() * master_.fragSize_];
    int index = 0;
    int fragSize = -1;

    FRAG.log_.junk("assembleMessage: size: assembling " + queue_.size() + " fragments");
    for(int i = 0; i < queue_.size(); ++i) {
      frag = (MessageEvent)queue_.elementAt(i);
      try {
        // Each fragment starts with an int length, followed by that many payload bytes, which are
        // copied in at the running offset index.
        fragSize = frag.inStream().readInt();
        FRAG.log_.junk("SenderQueue.assembleMessage: frag size: " + fragSize);
        // A negative length, or one that would overrun the buffer, stops assembly, and nothing is
        // passed up.
        if(fragSize < 0 || fragSize > msgData.length - index) {
          FRAG.log_.warn("assembleMessage: invalid fragment size " +
                        fragSize + ", " + (msgData.length - index) +
                        " bytes left");
          return;
        }
        int nr = frag.inStream().read(msgData, index, fragSize);
        if(nr != fragSize) {
          FRAG.log_.warn("assembleMessage: short fragment. Read " +
                        nr + " instead of " + fragSize);
          return;
        }
      } catch (IOException e) {
        FRAG.log_.panic("assembleMessage: in.readInt: " + e);
      }

      index += fragSize;
    }

    FRAG.log_.info("assembleMessage: passing up a message of " + index +
                    " bytes");
    try {
        // Only the first index bytes hold data, because the buffer can be larger than the total
        // payload.
        msg.unpack(msgData, index);
    } catch(Exception e) {
      FRAG.log_.panic("assembleMessage: internal error: " + e);
    }

    if(master_.above() != null)
      master_.above().upHandleEvent(msg);
  }


  private FRAG  master_;

  /**
   * Received fragments
   */
  private Vector queue_;
}
