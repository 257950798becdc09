package iBus.layers;

import iBus.ChannelMember;
import iBus.Event;
import iBus.Log;
import iBus.MessageEvent;
import iBus.ProtocolObject;
import iBus.View;
import iBus.exception.AlreadySubscribed;
import iBus.exception.CommException;
import iBus.exception.NotSubscribed;
import iBus.iBusURL;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * <br>SEQCHK is a debug protocol that checks sequence numbers of incoming
 * messages and issues warnings if a sequence number is out of order. SEQCHK
 * also receives all View changes and will update its internal database of 
 * senders correspondingly.<br>
 *
 */

public class SEQCHK extends ProtocolObject {

  public SEQCHK() {
    super("SEQCHK");
  }
  
  /**
   * Called before delivering any messages. Allocates the table of
   * senders per channel and initializes the layer below.
   */
  public synchronized void dnInit() {
    // dnSubscribe, dnUnsubscribe and upHandleEvent all read senders_, so this must run before any
    // of them. Init then continues down the stack.
    senders_ = new Hashtable(10);
    if(below() != null)
      below().dnInit();
  }

  /**
   * Subscribes to a channel: creates an empty table of senders for it
   * and passes the subscription to the layer below.
   * 
   * @param channel   An iBusURL specifying the channel to subscribe to.
   * @throws AlreadySubscribed
   * @throws CommException
   */
  public synchronized void dnSubscribe(iBusURL channel) 
    throws AlreadySubscribed, CommException
  {
    log_.info("dnSubscribe: " + channel);
    // A second subscribe to the same channel throws before reaching the layer below, so the layers
    // below see each channel once.
    if(senders_.containsKey(channel)) {
      throw new AlreadySubscribed(channel.toString());
    } else {
      senders_.put(channel,new Hashtable(10));
    }

    if(below() != null)
      below().dnSubscribe(channel);
  }

  /**
   * Unsubscribes the channel: removes the senders kept for it and passes
   * the request to the layer below.
   * 
   * @param channel   The channel to unsubscribe.
   * @throws NotSubscribed
   * @throws CommException
   */
  public synchronized void dnUnsubscribe(iBusURL channel) throws
  NotSubscribed, CommException {
    log_.info("dnUnsubscribe: " + channel);
    // Hashtable.remove returns null for a channel never subscribed, which turns an unknown channel
    // into NotSubscribed.
    if(senders_.remove(channel) == null) {
      throw new NotSubscribed(channel.toString());
    }
    
    if(below() != null)
      below().dnUnsubscribe(channel);
  }

  /**
   * Event id 2 is cast to MessageEvent and id 8 to View. Every event, whatever its id, is passed
   * up afterwards, so this layer only checks and logs.
   */
  public void upHandleEvent(Event e) {
    if(e.id() == 2) {
      MessageEvent msg = (MessageEvent)e;
      Hashtable sinfos = (Hashtable)senders_.get(msg.getDestination());
      if(sinfos == null) {
        log_.info("upHandleEvent: no channel information for " + msg.getDestination()
                  + ". Internal error");
        if(above() != null)
          above().upHandleEvent(e);
        return;
      }
      SEQCHK_SenderInfo si = (SEQCHK_SenderInfo)sinfos.get(msg.getSender());
      if(si == null) {
        log_.panic("upHandleEvent: no sender information for " + msg.getSender()
                    + ". Internal error");
      }

      long seqNum = msg.getSeqNum();
      // -1 means no message seen yet from this sender, so the first sequence number is taken as
      // the baseline whatever its value. For example, a first message of 41 means 42 is expected
      // next.
      if(si.getLastInOrderSeq() == -1) {
        log_.junk("upHandleEvent: first message: " + seqNum);
        si.setLastInOrderSeq(seqNum);
      } else {
        // An out-of-order message does not move the counter, so the expected number stays put.
        // After 5, messages 7 and 8 are both reported as expecting 6.
        if(si.getLastInOrderSeq() + 1 != seqNum) {
          log_.panic("upHandleEvent: message out of order: " + seqNum + " expected " + (si.getLastInOrderSeq() + 1));
        } else {
          log_.info("upHandleEvent: message is in order: " + seqNum);
          si.incLastInOrderSeq();
        }
      }
    } else if(e.id() == 8) {
      /**
       * This code accomodates for the way the iBus View protocol is implemented: even
       * if a message is sent to a channel before another process registers with it,
       * the register will always receive all the other talkers. Thus, each stack 
       * always receive all the talkers in the channel, and XREQ is not needed
       * to propagate views.
       */
      View view = (View)e;
      iBusURL channel = view.getChannel();
      
      log_.info("upHandleEvent: got View change for channel " + channel);
      Hashtable sinfos = (Hashtable)senders_.get(channel);

      // A view for a channel with no table is passed up here and returns at once, so it is not
      // passed up a second time at the end.
      if(sinfos == null) {
        log_.info("upHandleEvent: no channel information for " + channel);
        if(above() != null)
          above().upHandleEvent(e);
        return;
      }

      Enumeration e1 = sinfos.elements();
      while(e1.hasMoreElements()) {
        SEQCHK_SenderInfo si = (SEQCHK_SenderInfo)e1.nextElement();
        // Senders that are not talkers in the new view lose their entry. If they rejoin, they
        // start again from -1.
        if(view.containsTalker(si.getSender()) == false) {
          if(sinfos.remove(si.getSender()) == null) {
            log_.panic("upHandleEvent: cannot find talker " +
                        si.getSender() + ". Internal error");
          }
          log_.info("upHandleEvent: talker " + si.getSender() +
                     " has left");
        }
      }

      ChannelMember cm[] = view.getMembers();
      for (int i=0; i < cm.length; ++i) {
        if (cm[i].isTalker()) {
          // Talkers already known keep their counter. Only newly seen talkers get a fresh entry.
          if (sinfos.containsKey(cm[i].getURL())) {
            /* ignore... */
          }
          else {
            if(sinfos.put(cm[i].getURL(), 
                        new SEQCHK_SenderInfo(channel, cm[i].getURL(), this))
                        != null) {
              log_.panic("upHandleEvent: talker " + cm[i].getURL() +
                        " already exists." +
                        " Internal error");
            }
            log_.info("upHandleEvent: new talker " + cm[i].getURL() +
                        " has joined channel " + channel);
          }
        }
      }
    }
    
    
    if(above() != null)
      above().upHandleEvent(e);
  }
  

  /**
   *  Senders per channel, keyed by channel URL
   */ 
  private Hashtable senders_;
  
  static Log log_ = new Log("SEQCHK", true);
}
