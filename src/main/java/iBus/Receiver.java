package iBus;

/**
   Interface used to receive iBus communications.
   */
public interface Receiver {
    
    /** Push delivery handling. 
	
	@param des the iBusURL the event has been
	pushed to.
	@param pack Posting sent with the event
	*/
    public void dispatchPush(iBusURL des, Posting pack);
    
    /** Pull request delivery handling. 
	@param des the iBusURL the request has been
	sent to.
	@param pack Posting sent with the request.
	@return Posting to send back as the reply
	*/
    public Posting dispatchPull(iBusURL des,Posting pack);

    /** Error handling. 
	@param des address the error relates to.
	@param msg error message.
	*/
    public void error(iBusURL des, String msg);
    
} // Receiver
