/*
 * Binds an IPM_Endpoint to a UDP datagram socket, either one the caller supplies or a new one on
 * the given port. It records the local port and starts the receiver thread only when asked to.
 */
package iBus.layers;

import iBus.Log;
import iBus.exception.AlreadySubscribed;
import iBus.exception.CommException;

import java.net.DatagramSocket;
import java.net.SocketException;

class UDPEndp extends IPM_Endpoint {

    protected UDPEndp(IPMCAST master, DatagramSocket s, boolean receiver) {
	super(master);
	socket_ = s;
	port_ = s.getLocalPort();
	log_.junk("UDPEndp: port = " + port_);
	if (receiver) startReceiverThread();
    }
    
    protected UDPEndp(IPMCAST master, int port, boolean receiver)
	throws CommException, SocketException, AlreadySubscribed {
	super(master);
	// Port 0 binds any free port, and port_ is read back from the socket so it holds the real
	// number in either case.
	socket_ = new DatagramSocket(port);
	port_ = socket_.getLocalPort();
	log_.junk("UDPEndp: port = " + port_);
	if (receiver) startReceiverThread();
    }
    
    static final Log log_ = new Log("UDPEndp", true);
}
