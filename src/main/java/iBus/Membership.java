package iBus;

/**
   Interface used to get notified of the membership views of a channel.
   @see Stack#registerMonitor
   */
public interface Membership {

    /** Called with each new view of the channel.
	@param newView the new membership view.
	*/
    public void viewChange(View newView);

} // Membership
