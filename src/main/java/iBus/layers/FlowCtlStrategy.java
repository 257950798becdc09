package iBus.layers;

/**
 * A flow control strategy of NAK: called by ChannelInfo before each
 * send, it may delay the sender.
 */
interface FlowCtlStrategy
{
    public void doFlowCtl (ChannelInfo ci);
}
