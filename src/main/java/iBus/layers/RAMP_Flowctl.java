package iBus.layers;

import iBus.Log;

/**
 * Throttles sending by sleeping after each call, with a delay driven by the share of resent
 * messages.
 */
class RAMP_Flowctl implements FlowCtlStrategy 
{
    public void doFlowCtl (ChannelInfo ci) {
	double numSent    = ci.getNumTotalSent();
	double numResent  = ci.getNumTotalResent();
	double delay      = 3;

	if (numSent > 0) {
	    // For example, 10 resent of 1000 sent with weight 30 gives 0.3 ms.
	    delay = (numResent * weight_)/numSent;
	}

	// if too many messages resent in this interval, slow down. 
	if (numResent > oldNumResent_ + maxLossIncrement_) {
	    log_.info ("doFlowCtl: high message loss. Slowing down by " + slowStartFac_);
	    delay = oldDelay_ * slowStartFac_;
	} else {
		// Otherwise the delay moves slowly toward the loss-based value. From 50 with a target of
		// 0.3, it becomes 0.994·50 + 0.006·0.3 ≈ 49.70.
		delay=(1-0.006)*oldDelay_ + 0.006*delay;
	}
	
	if (delay > maxDelay_) {
	    delay = maxDelay_;
	}

	log_.junk ("doFlowCtl: delay: " + delay + ", num sent: " + 
	       (int)numSent + ", num resent: " + (int)numResent);

	oldDelay_ = delay;
	oldNumResent_ = numResent;
	
	try {
	    // The fractional part is truncated, so 49.70 sleeps 49 ms.
	    Thread.sleep((int)delay);
	} catch (Exception e) {
	}
    }

    private double oldDelay_ = 50;
    private double oldNumResent_;
    private static final double slowStartFac_ = 1.8; // slow down 80% 
    private static final double maxLossIncrement_ = 20.0; 
    private static final double weight_        = 30.0;  // used to throttle
    private static final double maxDelay_      = 500;  // msec max
    private static final double resetInterval_ = 2700.0;
    private static final boolean doResetCounters_ = false;
    
    final static Log log_ = new Log("RAMP_Flowctl", true);

}
