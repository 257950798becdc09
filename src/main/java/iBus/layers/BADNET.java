/*
 * Simulates an unreliable network inside a protocol stack: incoming events with id 2 are treated
 * as message events, dropped in batches and sometimes duplicated, then passed to the layer above,
 * while every other event goes up unchanged. dnInit reads and checks the lossrate, duplrate,
 * duplicate and lossbatch settings and then initialises the layer below; until it runs, the field
 * defaults apply.
 */
package iBus.layers;

import iBus.Event;
import iBus.Log;
import iBus.MessageEvent;
import iBus.ProtocolObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BADNET extends ProtocolObject
{
  public BADNET() 
  { 
    super("BADNET");
  }
  
  public synchronized void dnInit()
  {
    checkNameValueList("lossrate duplrate duplicate lossbatch");
    
    Integer intval;
    
    if( (intval=getValueAsInt("lossrate")) != null )
    {
      log_.info("dnInit: setting lossrate to " + intval + "%");  
      
      lossrate_ = intval;
      // Zero is rejected because lossrate_ is used as a modulus in upHandleEvent; values up to 100
      // are accepted.
      if( lossrate_ <= 0 || lossrate_ > 100 )
        log_.panic("dnInit: bad param: 0 <= lossrate <= 100");
    }
    
    if( (intval=getValueAsInt("duplrate")) != null )
    {
      log_.info("dnInit: setting duplrate to " + intval + "%");  
      
      duplrate_ = intval;
      // Zero is rejected here too, since duplrate_ is the modulus for the duplication counter.
      if( duplrate_ <= 0 || duplrate_ > 100 )
        log_.panic("dnInit: bad param: 0 <= duplrate <= 100");
    }

    if( (intval=getValueAsInt("duplicate")) != null )
    { 
      if( intval.intValue() < 0 || intval.intValue() > 1 )
      	log_.panic("dnInit: duplicate must be either 0 or 1");
      
      log_.info("dnInit: setting duplicate to " + intval );
      
      // Only 0 or 1 reach this point, so duplication stays on unless the setting is 0; it is on by
      // default.
      duplicate_ = intval != 0;
    }
    
    if( (intval=getValueAsInt("lossbatch")) != null )
    {  
      if( intval.intValue() <= 0 )
        log_.panic("dnInit: lossbatch must be > 0");
      
      log_.info("dnInit: setting lossbatch to " + intval);
      // Number of consecutive incoming messages dropped each time a loss batch starts.
      lossBatchSize_ = intval;
    }
    
    if( below() != null )
    	below().dnInit();
  }
  
  public void upHandleEvent(Event e)
  { 
   
    switch( e.id() )
    { 
      case 2:
        { 
          MessageEvent msg = (MessageEvent) e;
          
          // The loss counter only advances while not losing, because && skips the increment
          // otherwise. The first message (count 0) starts a batch, so with the defaults lossrate
          // 10 and lossbatch 1, messages 0, 11, 22 … are dropped: each drop is followed by one
          // message that ends the batch without counting, then nine that count 1 to 9.
          if( losing_ == false && (upLossCount_++ % lossrate_) == 0 )
            losing_ = true;
          
          // Drops messages until lossBatchCount_ reaches lossBatchSize_; the message that fails
          // the test is delivered and clears the batch state. The else branch also runs for every
          // message while not losing, which keeps lossBatchCount_ at zero.
          if( losing_ && lossBatchCount_++ < lossBatchSize_ )
          {
            log_.info("upHandleEvent: throwing away incoming message " + 
                               " " + msg.getSeqNum() + " from " + msg.getSender() );
            return;
          }
          else
          {
            losing_ = false;
            lossBatchCount_ = 0;
          }
          
          // Only messages that survive the loss step get here, so dropped ones do not advance
          // upDuplCount_; with duplrate 10 the surviving messages counted 0, 10, 20 … are
          // duplicated. The counter advances even when there is no layer above.
          if( duplicate_ && (upDuplCount_++ % duplrate_) == 0 )
          {
            log_.info("upHandleEvent: duplicating incoming message " + 
                              msg.getSeqNum() + " from " + msg.getSender() );
            if( above() != null )
            {
              try
              { 
                MessageEvent dup = null;
                
                // deep copy of the message through serialization
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // Writing the message out and reading it back gives the copy its own object graph,
                // so the layer above can change one without touching the other; if the message
                // cannot be serialized, the catch panics.
                ObjectOutputStream out = new ObjectOutputStream(bo);
                out.writeObject(msg);
                out.close();
                ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
                ObjectInputStream in = new ObjectInputStream(bi);
                
                dup = (MessageEvent) in.readObject();
                // The copy goes up first, and the original follows through the common delivery
                // after the switch.
                above().upHandleEvent(dup);
              } 
              catch(Exception ex)
              {
                log_.panic("upHandleEvent: " + ex);
              }
            }
          }
          
        }
        break;
       
      default:
          break;
    }
    
    // Reached by every event that was not dropped, including the original of a duplicated message.
    if( above() != null )
    	above().upHandleEvent(e);
  }
 
  private boolean duplicate_ = true;
  private int upLossCount_;
  private int upDuplCount_;
  private int lossBatchSize_ = 1;
  private int lossBatchCount_;
  /**
   * True while a loss batch is in progress; cleared by the first message that is let through.
   */
  private boolean losing_ = false;
  
  private int lossrate_ = 10;
  private int duplrate_ = 10;
  
  static Log log_ = new Log("BADNET", true);
  
}
