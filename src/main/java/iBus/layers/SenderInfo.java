package iBus.layers;

import iBus.Acknowledgement;
import iBus.HeartbeatEvent;
import iBus.LostMessage;
import iBus.MessageEvent;
import iBus.RetransmitReq;
import iBus.iBusURL;

/**
 * Tracks, per sender and channel, which messages of the current epoch have arrived. Slots are
 * indexed by sequence number modulo the epoch size. With size 100, seq 250 sits in slot 50 and the
 * epoch starts at 200.
 */
class SenderInfo {
  protected SenderInfo(iBusURL sender, iBusURL channel, NAK nak) {
    sender_ = sender;
    channel_ = channel;
    nak_ = nak;

    // Both arrays are one epoch long. Every slot starts missing, and with lastRequested_ at 0 the
    // first retransmit request is never held back.
    messageMissing_ = new boolean[nak.getEpochSize()];
    lastRequested_ = new long[nak.getEpochSize()];

    for(int i = 0; i < nak.getEpochSize(); ++i) {
      messageMissing_[i] = true;
      lastRequested_[i] = 0;
    }
  }


  protected synchronized void processHeartbeat(HeartbeatEvent hb) {

    if(hb.getSeqNum() < lastSeqNum_) {
      NAK.log_.junk("SenderInfo.processHeartbeat: got obsolete hbeat seq num: " + hb.getSeqNum());
      return;
    }

    // On first contact the epoch start is rounded down to a multiple of the epoch size, for
    // example 250 becomes 200 with size 100.
    if((lastSeqNum_ == -1) && (hb.getSeqNum() > 0) ) { 
      // this is the first message we've received
      epochStart_ = (hb.getSeqNum() / nak_.getEpochSize()) * nak_.getEpochSize();
      NAK.log_.info("processHeartbeat: epochStart set to " + epochStart_ +
                    ", seq = " + hb.getSeqNum());
    }
    // see what is the current epoch we're in
    checkEpochTransition(hb.getSeqNum());

    // When initial messages are expected, earlier messages are assumed received only once the
    // sequence number passes expectedInitialMsgs. Below that they stay missing and get requested.
    // A heartbeat marks its own number as well.
    if(nak_.isExpectInitialMessages()) {
      if((hb.getSeqNum() > nak_.expectedInitialMsgs()) && (lastSeqNum_ == -1)) {
        for(long j = epochStart_; j <= hb.getSeqNum(); ++j) {
          markMessageReceived(j);
        }
        
        lastSeqNum_ = hb.getSeqNum();
      }
    } else {
      if(lastSeqNum_ == -1) {
        for(long j = epochStart_; j <= hb.getSeqNum(); ++j) {
          markMessageReceived(j);
        }
        
        lastSeqNum_ = hb.getSeqNum();
      }
    } 

    // check if we got any lost messages
    if(hb.getSeqNum() > lastSeqNum_) {
      NAK.log_.info("SenderInfo.processHeartbeat: lost messages from " + 
          hb.getSender() + ", seq " + (lastSeqNum_ + 1) +
          " - " + hb.getSeqNum());
      lastSeqNum_ = hb.getSeqNum ();
    }
    
    requestRetransmit();
    // The heartbeat parameter must be a Boolean epoch-end flag, or the cast fails.
    boolean epochEnd = ((Boolean)hb.getParam()).booleanValue();

    if (epochEnd) {
      NAK.log_.info("premature epoch end on channel " + hb.getSender());
    }

    // In a premature end the expected count is seq - epochStart + 1, for example 229 - 200 + 1 =
    // 30.
    if(epochEnd && 
      gotAllMessages((int)(hb.getSeqNum() - epochStart_ + 1))) {
      // we got all messages that the sender sent and it is 
      // before the end of the epoch
  		NAK.log_.info("SenderInfo.processHeartbeat: epoch ended prematurely. Sending ack: lastSeqNum: " +
                      lastSeqNum_);
      sendPositiveAck();
    } else if(gotAllMessages (nak_.getEpochSize())) {
      // we got all messages, get a new epoch
      if(lastSeqNum_ > -1) {
        // A full-epoch ack goes out only when the last sequence number closes the epoch, for
        // example 299 with size 100.
        if(((lastSeqNum_ + 1) % nak_.getEpochSize()) == 0)
  			  sendPositiveAck();
      } else if((lastSeqNum_ == -1) && ((hb.getSeqNum() % nak_.getEpochSize()) == 0)) {
        sendPositiveAck();
      }
    }
    return;
  }


  protected void processMessage(MessageEvent msg) {
    NAK.log_.junk("SenderInfo.processMessage: got message " + msg.getSeqNum());
    // check if we need to send a NAK
    synchronized(this) {
      if((lastSeqNum_ == -1) && (msg.getSeqNum() > 0) ) { 
        // this is the first message we've received
        epochStart_ = (msg.getSeqNum() / nak_.getEpochSize()) * nak_.getEpochSize();
        NAK.log_.info("processMessage: epochStart set to " + epochStart_ +
                      ", seq = " + msg.getSeqNum());
      }
      // check to see if it is an obsolete message (from prev. epoch)
  		if(msg.getSeqNum() < epochStart_) {
  			// bad message, it does not belong to this epoch, drop the message
  			NAK.log_.info("SenderInfo.processMessage: got obsolete message seq num: " + msg.getSeqNum());
  			// Messages from before the current epoch are dropped without being passed up.
  			return;
  		}
  		// see what is the current epoch we're in
  		checkEpochTransition(msg.getSeqNum());

      if(nak_.isExpectInitialMessages()) {
        if((msg.getSeqNum() > nak_.expectedInitialMsgs()) && (lastSeqNum_ == -1)) {
          // Only numbers below this message are assumed received, because the message itself is
          // marked just after.
          for(long j = epochStart_; j < msg.getSeqNum(); ++j) {
            markMessageReceived(j);
          }
          
          lastSeqNum_ = msg.getSeqNum();
        }
      } else {
        if(lastSeqNum_ == -1) {
          for(long j = epochStart_; j < msg.getSeqNum(); ++j) {
            markMessageReceived(j);
          }
          
          lastSeqNum_ = msg.getSeqNum();
        }
      } 
  		
  		// mark message as received
  		markMessageReceived(msg.getSeqNum());
  		// The ack goes out as soon as every slot of the epoch is filled.
  		if(receivedUnique_ == nak_.getEpochSize()) {
        if(nak_.isStatistics()) {
    			dumpStatistics();
        }
  			// we got all messages, get a new epoch
  			sendPositiveAck();
  		}
  		// check if we got any lost messages
  		if(msg.getSeqNum() > lastSeqNum_ + 1) {
  			NAK.log_.info("SenderInfo.processMessage: lost messages from " + 
                        msg.getSender().toString() +
  										  ", seq " + (lastSeqNum_ + 1) +
  										  " - " + (msg.getSeqNum() - 1));
  		}
  		if(msg.getSeqNum() > lastSeqNum_) {
  			lastSeqNum_ = msg.getSeqNum();
  		}

  		requestRetransmit();
    }
    // The message is passed up outside the lock.
    if(nak_.above() != null) 
      nak_.above().upHandleEvent(msg);
  }

	/**
	 * Returns true if none of the messages in the lost range is missing
	 * any more, i.e. they were received in the meantime; false if some
	 * are still missing.<br>
   * Modifies the lostMessage parameter to record the sequence
	 * number of the first missing message. If some of the earlier
	 * messages in the lost message range are there, then this 
	 * method will modify the parameter to indicate this.
	 */
	protected synchronized boolean processLostMessage(LostMessage lost) {
    // check first if the lost message is still true, as probably
    // we got the missing messages between the time we received
    // the lost message and here
    boolean lostMsg = false;
    long i;

    // After the break, i holds the first sequence number still missing, and it becomes the new
    // start of the lost range.
    for(i = lost.getFromSeq(); i <= lost.getToSeq(); ++i) {
      if(isMissingMessage(i)) {
        // some of the messages are really missing
        lostMsg = true;
        break;
      }
    }

    if (! lostMsg)
      return true;

    // update the lost message
    lost.setFromSeq(i);

  	NAK.log_.warn("SenderInfo.processLostMessage: got lost messages from " + lost.getFromSeq() +
  										  " to " + lost.getToSeq() +
  										  ". epoch start: " + epochStart_ +
  										  	", epoch size: " + nak_.getEpochSize() +
  										  	", last rcv: " + lastSeqNum_);
  	// The remaining lost range is counted as received and lastSeqNum_ moves up to its end, so
  	// those messages are no longer requested.
  	lastSeqNum_ = Math.max(lastSeqNum_, lost.getToSeq());
  	
    // mark the lost range as received
  	for(long j = lost.getFromSeq(); j <= lost.getToSeq(); ++j) {
    	markMessageReceived(j);
    }
    
    return false;
  }
  

  protected synchronized void requestRetransmit() {
    /*
     *  We must be careful about finding contiguous sets of lost messages,
     *  because some messages may have been received out of order. 
     */

    long now = System.currentTimeMillis();
    // Position of the last sequence number within the epoch. If all slots up to it are filled, the
    // count is lastIndex + 1 and nothing is requested. For example, 257 gives index 57, needing 58
    // received.
    long lastIndex = (lastSeqNum_ % nak_.getEpochSize());

    // nothing new to report
    if((lastIndex + 1) == receivedUnique_)
      return;

    for(int i = 0; i <= lastIndex; ++i) {
      if(messageMissing_[i] == false) {
        // message has been received
        continue;
      }
      // we found one lost message. Now we will find the limits
      // of the contiguous set of lost messages
      int missingFrom = i;
      // Extend the run over neighbouring missing slots, so a contiguous gap becomes one request.
      while((i+1 <= lastIndex) && messageMissing_[i+1]) {
        ++i;
      }
      int missingTo = i;
      
      boolean bailout = false;
      // we must check all messages in the set, as some of them
      // could have been retransmitted before, and still lost
      for(i = missingFrom; i <= missingTo; ++i) {
        // If any slot in the run was requested less than retrInterval ago, the whole run waits.
        if((lastRequested_[i] + nak_.getRetrInterval()) > now) {
          // we asked before and it wasn't that long ago
          bailout = true;
          break;
        }
      }
      if(bailout) {
        continue;
      }

      // update the lastRequested_ array
      for(i = missingFrom; i <= missingTo; ++i) {
        lastRequested_[i] = now;
      }
      
      // adjust message set numbers to absolute by adding the start of the epoch 
      // which is the sequence number of the first message in this epoch
      missingFrom += epochStart_;
      missingTo += epochStart_;
      // now we have a set of lost messages. Make the request
      RetransmitReq rr = new RetransmitReq(nak_.getStack(), missingFrom, missingTo,
                                          sender_, channel_);
      
      // count the number of messages that had to be retransmitted
      numTotalLost_ += (missingTo - missingFrom + 1);
      MessageEvent msg = new MessageEvent(sender_, nak_.getStack());
      msg.setEvent(rr);
      
      NAK.log_.info("SenderInfo.requestRetransmit: requesting " + 
                    missingFrom + " to " + missingTo +
                  ". Epoch start: " + epochStart_ + 
                  ", lastSeqNum: " + lastSeqNum_);
      
      // Send failures are only logged. The slots were already stamped, so a retry waits for
      // retrInterval.
      try {
        if(nak_.below() != null)
          nak_.below().dnPush(sender_, msg); 
      } catch (Exception e) {
        NAK.log_.warn("SenderInfo.requestRetransmit: send: " + e);
      }
    }  // for
  }

  protected synchronized void sendPositiveAck() {
    System.gc();
    // The ack carries the epoch start to identify which epoch is complete.
    Acknowledgement ack = new Acknowledgement (nak_.getStack(), sender_, 
                                               channel_, epochStart_);

    MessageEvent msg = new MessageEvent(sender_, nak_.getStack());
    msg.setEvent(ack);

    NAK.log_.info("SenderInfo.sendPositiveAck: sending ack to " + sender_ +
                  "last rcvd: " + lastSeqNum_ + ", epoch start: " + epochStart_);

    try {
      if(nak_.below() != null)
        nak_.below().dnPush(sender_, msg);
    } catch (Exception e) {
      NAK.log_.warn("SenderInfo.sendPositiveAck: sendPositiveAck failed: " + e);
    }
  }

  protected iBusURL getSender() {
    return sender_;
  }


  /**
	 * Marks the specified message as received.
	 */
	private synchronized void markMessageReceived(long seqNum) {
		// A duplicate finds its slot already cleared and does not raise the counts.
		int index = (int)(seqNum % nak_.getEpochSize());
		if(messageMissing_[index]) {
			receivedUnique_++;
			receivedTotalUnique_++;
		}
		messageMissing_[index] = false;
	}

	/**
	 *  Returns true if the message in question is still not yet received
	 */
	private synchronized boolean isMissingMessage(long seqNum) {
		int index = (int)(seqNum % nak_.getEpochSize());
		return messageMissing_[index];
	}

	/**
	 * We need to be told how many messages are we expecting because we may have finished a premature
	 * epoch (i.e., before the original senders started and sent all the messages in the original epoch)
	 */
	private boolean gotAllMessages(int numMsg) {
		return (receivedUnique_ == numMsg);
	}

	private synchronized void checkEpochTransition(long seqNum) {
		long oldEpochStart = epochStart_;
		// Slots and the count are reset only when the computed start is greater than before.
		epochStart_ = (seqNum / nak_.getEpochSize()) * nak_.getEpochSize();
		
		if(epochStart_ > oldEpochStart) {
			// we just made an epoch transition. Do whatever needs to be done
			NAK.log_.info("checkEpochTransition: new epoch start is " + epochStart_);
      for(int i = 0; i < nak_.getEpochSize(); ++i) {
        messageMissing_[i] = true;
        lastRequested_[i] = 0;
      }
			receivedUnique_ = 0;
		}
	}

  protected long getEpochStart() {
    return epochStart_;
  }

	private void dumpStatistics() {
		NAK.log_.debug("messages lost    : " + numTotalLost_);
		NAK.log_.debug("messages received: " + receivedTotalUnique_);
	}
	
  private final iBusURL channel_;
  private final iBusURL sender_;

	private final boolean[] messageMissing_;
  private final long[] lastRequested_;
	private long lastSeqNum_ = -1;
	private long receivedUnique_;			// number of unique messages received in this epoch

	private long receivedTotalUnique_;
	private long epochStart_;					// the seq nr of the first message in the current epoch
	private long numTotalLost_;

	private NAK nak_;

}
