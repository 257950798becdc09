package iBus.layers;

import iBus.ChannelMember;
import iBus.View;
import iBus.iBusURL;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Receiving state of NAK for one channel: a SenderInfo per talker,
 * kept in line with the channel's views.
 */
class IncomingChecker
{
  protected IncomingChecker(iBusURL channel, NAK nak)
  {
    channel_ = channel;
    nak_ = nak;
  }

  protected SenderInfo getSenderInfo(iBusURL sender)
  {
    return (SenderInfo) senders_.get(sender);
  }

  protected void putSenderInfo(SenderInfo si)
  {
    senders_.put(si.getSender(), si);
  }

  /**
   * Talkers that left the view lose their SenderInfo; new talkers get one.
   */
  protected synchronized void processView(View v)
  {
    Enumeration e = senders_.keys();
    while( e.hasMoreElements() )
    {
      iBusURL sender = (iBusURL) e.nextElement();
      if( v.containsTalker(sender) == false )
      {
        NAK.log_.info("IncomingChecker.processView: talker " + sender +
                      " has left channel " + channel_);
        senders_.remove(sender);
      }
    }

    ChannelMember[] members = v.getMembers();
    for(int i=0; i<members.length; i++)
    {
      if( members[i].isTalker() && !senders_.containsKey(members[i].getURL()) )
      {
        NAK.log_.info("IncomingChecker.processView: new talker " +
                      members[i].getURL() + " on channel " + channel_);
        putSenderInfo(new SenderInfo(members[i].getURL(), channel_, nak_));
      }
    }
  }

  private final iBusURL channel_;
  private final NAK nak_;

  /**
   * sender URL -> SenderInfo
   */
  private Hashtable senders_ = new Hashtable(10);
}
