package iBus.layers;

import java.net.DatagramSocket;

/**
 * An endpoint of IPMCAST: a datagram socket, its port, and the
 * receiver thread that passes what arrives on it to IPMCAST.
 */
class IPM_Endpoint {

    protected IPM_Endpoint(IPMCAST master) {
	master_ = master;
    }

    /** Runs a ReceiverThread on socket_. */
    protected void startReceiverThread() {
	new ReceiverThread(master_, socket_).start();
    }

    protected IPMCAST master_;
    protected DatagramSocket socket_;
    protected int port_;
}
