package iBus.layers;

import iBus.MessageEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * ReceiverThread is the thread that receives packets from the
 * other group members and passes them up the stack
 */
class ReceiverThread extends Thread {
    /**
     * Constructor for receiver
     */
    protected ReceiverThread(IPMCAST master, DatagramSocket socket) {

        setName("IPMCAST.ReceiverThread." + getName());
        master_ = master;
        socket_ = socket;
        setDaemon(true);
    }

    /********************************************************
     * message handler
     * handles all incoming multicast messages. Passes
     * received events up the stack
     ********************************************************/
    public void run() {
        while (true) {
            DatagramPacket pack;
            byte[] buf;
            MessageEvent msg = null;
            buf = new byte[8192];
            pack = new DatagramPacket(buf, buf.length);
            msg = new MessageEvent(master_.getStack());
            try {
                socket_.receive(pack);
            } catch (SocketException se) {
                // check here for a socket exception.
                // This can happen if the owning IPMCAST layer has
                // called dnTerminate, and so the socket has been
                // closed
                if (se.getMessage().equals("Socket closed")) return;
                IPMCAST.log_.warn(
                        "ReceiverThread.run: socket_.receive: " + se);
                continue;
            } catch (Exception e) {
                IPMCAST.log_.warn(
                        "ReceiverThread.run: socket_.receive: " + e);
                continue;
            }

            try {
                msg.unpack(pack.getData(), pack.getLength());
            } catch (Exception x) {
                IPMCAST.log_.warn(
                        "ReceiverThread.run: msg.unmarshal: " +
                                pack.getAddress().getHostAddress() + " : " + x);
                continue;
            }
            IPMCAST.log_.junk(
                    "ReceiverThread.run: got event type " +
                            msg.getEvent().id() + ", from " +
                            msg.getSender() +
                            ", seq " + msg.getSeqNum());

            // see if we really are registered for the destination contained
            // in the packet. If we are, pass the event up the stack
            if (master_.getSubscriptions().contains(msg.getDestination())) {
                master_.putEvent(msg.getEvent());
            }
        }
    }

    /** ******************************************
     * private data
     *******************************************
     */

    private IPMCAST master_;
    private DatagramSocket socket_; // multicast socket
}
