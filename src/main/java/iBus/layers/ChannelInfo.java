/*
 * Holds the sending side of one channel for the NAK layer: it numbers outgoing messages, keeps the
 * current epoch's messages for retransmission, tracks the listeners that are present, and stalls
 * senders until every listener has acknowledged the epoch. send fills the epoch buffer and sets
 * blockSend_ once it is full. checkAcks clears the buffer and wakes waiting threads with
 * notifyAll, and processView calls it when listeners leave. processRetransmitReq answers a request
 * from the buffer or, when the range is gone, with a LostMessage event.
 */
package iBus.layers;

import iBus.ChannelMember;
import iBus.LostMessage;
import iBus.MessageEvent;
import iBus.RetransmitReq;
import iBus.View;
import iBus.exception.CommException;
import iBus.exception.NotRegistered;
import iBus.iBusURL;

import java.util.Enumeration;
import java.util.Hashtable;

class ChannelInfo
{
  protected ChannelInfo(iBusURL channel, int epochSize, NAK nak)
  {
    channel_ = channel;
    epochSize_ = epochSize;
    nak_ = nak;
    
    // One slot per message of an epoch; filled through outgoingNext_ when sending and read as seq
    // % length when retransmitting.
    outgoing_ = new MessageEvent[epochSize];
    
    if( nak.isFlowControl() )
    {
      // Flow control is chosen once here; when it is off, both send and retransmission skip
      // doFlowCtl.
      flowCtlStrategy_  = new RAMP_Flowctl();
      NAK.log_.info("ChannelInfo: flow control enabled");
    }
    else
      NAK.log_.info("ChannelInfo: flow control DISABLED");
  }
  
  protected iBusURL getChannel()
  {
    return channel_;
  }
  
  protected int getEpochSize()
  {
    return epochSize_;
  }
  
  protected boolean outgoingEmpty()
  {
    return outgoingNext_ == 0;
  }
  
  protected long getNextSeqNum()
  {
    return nextSeqNum_;
  }
  
  protected void timestampLastSendT()
  {
    lastSendT_ = System.currentTimeMillis();
  }
  
  protected long getLastSendT()
  {
    return lastSendT_;
  }
  
  protected ReceiverInfo getReceiverInfo(iBusURL receiver)
  {
    return (ReceiverInfo) receivers_.get(receiver);
  }
  
  protected void send(iBusURL channel, MessageEvent msg)
  throws CommException, NotRegistered
  {
    timestampLastSendT();
    
    // A loop rather than a single wait: blockSend_ is tested again after each wake-up, so a sender
    // only goes on once checkAcks has cleared it.
    while( blockSend_ )
    {
      // we can move on. no real data destinations for this channel.
      if( receivers_.size() == 0 )
      {
        // With no listeners, checkAcks finds no missing ack, so it clears blockSend_ and the
        // buffer and the loop ends at its next test.
        checkAcks();
        continue;
      }
      
      if( nak_.isStatistics() )
        dumpStatistics();
      
      NAK.log_.info("ChannelInfo.send: " + 
                          "waiting for acks on channel " + channel_ );
      
      System.gc();
      synchronized(this)
      {
        try
        { 
          // Tested again under the lock, so a notifyAll from the synchronized checkAcks between
          // the loop test and wait cannot be missed.
          if( blockSend_ )
            wait();
        }
        catch(InterruptedException e)
        { 
          NAK.log_.panic("ChannelInfo.send: wait(): " + e);
        }
      }
      
      NAK.log_.info("ChannelInfo.send: got all acks. Blocksend: " +
                         blockSend_ );
    }
    
    long lastEpochStart = epochStart_;
    
    // Start of the epoch this message falls in, using the layer-wide epoch size: with size 100 and
    // nextSeqNum_ 250 this gives 200. checkAcks compares each receiver's acked epoch against this
    // value.
    epochStart_ = (nextSeqNum_/nak_.getEpochSize()) * nak_.getEpochSize() ;
    
    if( epochStart_ > lastEpochStart )
      NAK.log_.info("ChannelInfo.send: next epoch start: " + epochStart_ );
    
    msg.setSeqNum(nextSeqNum_++);
    NAK.log_.junk("ChannelInfo.send: seq num: " + (nextSeqNum_ - 1) );
    
    // outgoingNext_ counts the messages stored in this epoch; once it reaches epochSize_, the next
    // send blocks until all acks arrive, so the index stays inside the array.
    outgoing_[outgoingNext_++] = msg;
    
    if( outgoingNext_ == epochSize_ )
      blockSend_ = true;
    
    if( flowCtlStrategy_ != null )
      flowCtlStrategy_. doFlowCtl(this);
    
    // New messages go to the whole channel, while retransmissions go only to the requester.
    if( nak_.below() != null )
    	  nak_.below().dnPush(channel, msg);
    
    numSent_++;
    numTotalSent_++;
  }
  
  protected synchronized void clearCache()
  {
    // A new array drops the references to all stored messages; checkAcks calls this once every
    // receiver has acked.
    outgoing_ = new MessageEvent[ epochSize_ ];
    outgoingNext_ = 0;
    numSent_ = 0;
    System.gc();
  }
  
  protected void dumpStatistics()
  {
    NAK.log_.debug("messages sent: " + numTotalSent_ );
    NAK.log_.debug("retransmit req: " + numTotalResent_ );
  }
  
  protected synchronized void blockTilEmpty()
  {
    // Waits once: it returns on the next notifyAll, which checkAcks issues right after clearing
    // the buffer, or on interrupt.
    if( outgoingEmpty() )
      return;
    
    try
    { 
      wait();
    } 
    catch(InterruptedException ie)
    { 
      NAK.log_.warn("blockTilEmpty: " + ie);
    }
  }
  
  protected synchronized void processRetransmitReq(RetransmitReq rrq)
  {
    iBusURL sendTo = rrq.getSender();
    
    NAK.log_.info("ChannelInfo.processRetransmitReq: " + 
                       "from: " + rrq.getFromSeq() + ", to: " + 
                       rrq.getToSeq() + 
                       ", epoch start: " + epochStart_ + 
                       ", channel " + rrq.getChannel() + 
                       ", nextSeqNum: " + nextSeqNum_);
    
    // Counts the whole requested range, including parts that are not resent or are reported lost;
    // a request from 5 to 9 adds 5.
    numTotalResent_ += rrq.getToSeq() - rrq.getFromSeq() + 1;
    
    // Messages can be resent only while the buffer holds data and the range starts in the current
    // epoch; earlier messages were released by clearCache.
    if( outgoingNext_ != 0 &&  rrq.getFromSeq() >= epochStart_ )
    {
      // Requests beyond the newest sent message are cut short: a request up to 120 with
      // nextSeqNum_ 110 resends only up to 109.
      long lastSent = Math.min(rrq.getToSeq(), nextSeqNum_ - 1);
      
      for(long i=rrq.getFromSeq();i<=lastSent;i++)
      {
        // Slot i % length matches where send stored the message as long as each epoch starts at
        // slot 0 with a sequence number that is a multiple of the buffer length: with length 100,
        // seq 205 is in slot 5.
        MessageEvent lost = outgoing_[ (int)(i % outgoing_.length) ];
        
        if( lost == null )
          NAK.log_.panic("ChannelInfo.processRetransmitReq: " + 
                             "internal error: " + 
                             ", epoch start: " + epochStart_ + " " +
                             "fromseq: " + rrq.getFromSeq() + 
                             ", toseq: " + rrq.getToSeq() +
                             ", i = " + i + ", " +
                             "outgoingNext: " + outgoingNext_ );
        
        NAK.log_.junk("ChannelInfo.processRetransmitReq: " + 
                           "retransmitting seq: " +
                           lost.getSeqNum() +
                           " to " + sendTo );
        // A failed push is logged, and the loop goes on with the next sequence number.
        try
        {
          if( flowCtlStrategy_ != null )
            flowCtlStrategy_.doFlowCtl(this);
          
          if( nak_.below() != null )
          	nak_.below().dnPush(sendTo, lost);
          numResent_++;
        }
        catch( Exception ex )
        {
          NAK.log_.warn("ChannelInfo.processRetransmitReq: " + 
                             "dnPush failed: " + ex );
        }
        
      }
    }
    else
    {
      // The range cannot be served, so the requester gets one LostMessage covering it, wrapped in
      // a MessageEvent addressed to that receiver.
      long missingFrom = rrq.getFromSeq();
      long missingTo = rrq.getToSeq();
      
      MessageEvent msg = new MessageEvent(sendTo, nak_.getStack());
      LostMessage lm = new LostMessage(nak_.getStack(), 
                                       missingFrom, 
                                       missingTo, 
                                       sendTo, channel_);
      msg.setEvent(lm);
      
      NAK.log_.info("ChannelInfo.processRetransmitReq: " + 
                         "sending lost message event to " + sendTo.toString() + 
                         ", for channel " + channel_);
      
      try
      {
        if( nak_.below() != null )
        	nak_.below().dnPush(sendTo, msg);
      }
      catch(Exception ex)
      {
        NAK.log_.warn("ChannelInfo.processRetransmitReq: " + 
                           "dnPush: failed:" + ex );
      }
    }
  }
  
  protected synchronized void processView(View v)
  {
    // first check all existing listeners and make sure they still exist.
    Enumeration e = receivers_.elements();
    while( e.hasMoreElements() )
    {
      ReceiverInfo ri = (ReceiverInfo) e.nextElement();
      
      // Receivers that are no longer listeners in the view are dropped, so their acks are no
      // longer awaited.
      if( v.containsListener( ri.getReceiverURL() ) == false )
      {
        NAK.log_.info("ChannelInfo.processView: " + 
                           "listener "  + ri.getReceiverURL().toString() + " has left" );
        
        // doesn't exist, take it out of my hashtable.
        receivers_.remove(ri.getReceiverURL());
      }
    }
    
    // check for new listeners
    
    ChannelMember[] members = v.getMembers();
    for(int i=0; i<members.length; i++)
    { 
      // Only listener members are tracked; a member already in the table keeps its ReceiverInfo
      // and its acked epoch.
      if( members[i].isListener() )
      {
        if( receivers_.containsKey(members[i].getURL()) == false )
        {
          NAK.log_.info("ChannelInfo.processView: " +
                             "new listener " + members[i].getURL().toString() + 
                             " has joined" );
          
          if( receivers_.put(members[i].getURL(), 
                             new ReceiverInfo(members[i].getURL() ) ) != null )
            NAK.log_.panic("ChannelInfo.processView: " + 
                               "listener " + members[i].getURL() + 
                               " already exists. " +
                               "Internal error" );
        }
      }
    }
    
    // A departed receiver may have been the only one still missing an ack, so a blocked sender or
    // an obsolete object is checked again now.
    if( blockSend_ || obsolete_ )
      checkAcks();
  }
  
  protected synchronized void checkAcks()
  {
    boolean gotAllAcks = true;
    System.gc();
    
    Enumeration e = receivers_.elements();
    while( e.hasMoreElements() )
    {
      ReceiverInfo ri = (ReceiverInfo) e.nextElement();
      
      NAK.log_.info("ChannelInfo.checkAcks: " + 
                         "checking ack from " + ri.getReceiverURL() + 
                         ", epochStart: " + epochStart_ );
      // An ack counts only if it names exactly the current epoch start, and one missing ack ends
      // the scan. With no receivers the loop does nothing and the check passes.
      if( ri.getAckedEpoch() != epochStart_ )
      {
        gotAllAcks = false;
        break;
      }
    }
    
    if( gotAllAcks )
    {
      NAK.log_.info("ChannelInfo.checkAcks: got all acks" );      
      // Cleared before notifyAll so that woken senders in send see false and continue.
      blockSend_ = false;
      
      clearCache();
      notifyAll();
      
      // check if this is an obsolete ChannelInfo object
      if( isObsolete() )
      {
        NAK.log_.junk("ChannelInfo.checkAcks: I'm an obsolete object" );
        // An obsolete channel removes itself from the NAK layer's table only once its last epoch
        // is fully acked, then unregisters as talker below; a failure there is only logged.
        nak_.getChannelInfos().remove( channel_ );
        
        try
        {
          if( nak_.below() != null )
          	nak_.below().dnUnregisterTalker(channel_);
        }
        catch( Exception ex )
        {
          NAK.log_.junk("ChannelInfo.checkAcks: " + 
                             "dnUnregisterTalker failed: " + ex );
        }
      }
    }
    else
    {
      NAK.log_.info("ChannelInfo.checkAcks: didn't get all acks yet" );
      
    }
  }
  
  protected boolean isObsolete()
  {
    return obsolete_;
  }
  
  protected void setObsolete(boolean o)
  {
    obsolete_ = o;
  }
  
  protected int getNumTotalSent()
  {
    return numTotalSent_;
  }
  
  protected void setNumTotalSent(int n)
  {
    numTotalSent_ = n;
  }
  
  protected int getNumTotalResent()
  {
    return numTotalResent_;
  }
  
  protected void setNumTotalResent( int n)
  {
    numTotalResent_ = n;
  }

  /**
   * Set when the epoch buffer fills; cleared by checkAcks.
   */
  private boolean blockSend_ = false;
  private MessageEvent[] outgoing_;
  private int outgoingNext_;
  /**
   * Maps each listener's iBusURL to its ReceiverInfo; kept up to date by processView.
   */
  private Hashtable receivers_ = new Hashtable(8);
  /**
   * Next sequence number to assign; starts at 0 and only grows.
   */
  private long nextSeqNum_;	
  private long epochStart_;	
  private long lastSendT_;
  private int numSent_, numTotalSent_;
  private int numResent_, numTotalResent_;
  private boolean obsolete_ = false;
  private FlowCtlStrategy flowCtlStrategy_;
  private NAK nak_;
  private final iBusURL channel_;
  private final int epochSize_;
}
