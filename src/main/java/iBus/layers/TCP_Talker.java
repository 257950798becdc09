/*
 * Sends iBus messages over TCP connections held by the TCP_Endpoint superclass, with one output
 * and one input stream per connection, indexed 0 to nextCnt_-1. Each frame is a 4-byte big-endian
 * length followed by the packed message bytes. push writes one frame to every connection and waits
 * for no answer. pull writes the request to connections in order and returns the reply from the
 * first one that answers, passing each index whose write or read fails to closeOne. Both methods
 * are synchronized on the talker, so no two calls interleave bytes on the same stream.
 */
package iBus.layers;

import iBus.MessageEvent;
import iBus.exception.CommException;
import iBus.exception.NotRegistered;

import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** iBus conduit using TCP peer-to-peer communication.
 */

class TCP_Talker extends TCP_Endpoint {

    protected TCP_Talker(Socket cnt, TCP tcp) {
	super(cnt, tcp);
    }

    protected TCP_Talker(ServerSocket srv, TCP tcp) {
	super(srv, tcp);
    }
    /** <b>conduit interface</b>
     * Posts a message to all talking conduits.
     * @exception CommException if unable to communicate to messenger
     */
    protected synchronized void push(MessageEvent msg)  
	throws CommException, NotRegistered {
	
	if (nextCnt_ == 0) {
	    TCP.log_.warn("push: receiver failed");
	    throw new CommException("receiver failed");
	}
	
	try {
	    msg.pack();
	} catch (Exception e) {
	    TCP.log_.warn("push: msg.pack failed: " + e);
	    throw new CommException(e.toString());
	}
	
	/**
	 * send message to all sub_conduits, each prefixed by its size
	 */
	for (int i = 0; i < nextCnt_; i++) {
	    try {
		TCP.log_.junk("push: sending a posting");
		int outsz = msg.outSize();
		// Length prefix, most significant byte first: outsz 300 goes out as 0, 0, 1, 44, which is
		// the order pull decodes a reply's size in.
		ostream_[i].write( (outsz >>> 24) & 0xFF );
		ostream_[i].write( (outsz >>> 16) & 0xFF );
		ostream_[i].write( (outsz >>>  8) & 0xFF );
		ostream_[i].write( (outsz >>>  0) & 0xFF );
		ostream_[i].write(msg.outData(), 0, msg.outSize());
	    } catch (Exception e) {
		TCP.log_.warn("push: cannot send message (receiver failed?): " + e);
		// A failed write only closes that connection, and the loop goes on to the rest; push
		// returns normally as long as nextCnt_ is not zero afterwards.
		closeOne(i);
	    }
	}
	if (nextCnt_ == 0) throw new CommException("no receiver");
    }

    /** <b>conduit interface</b>
     * Posts a message to all talking conduits and waits for replies.
     * @return array of replies
     */
    protected synchronized MessageEvent[] pull(MessageEvent request) 
	throws CommException, NotRegistered {
	
	if (nextCnt_ == 0) {
	    TCP.log_.warn("pull: receiver failed");
	    throw new CommException("receiver failed");
	}

	request.setMsgType(MessageEvent.tPullRequest);

	try {
	    request.pack();
	} catch (Exception e) {
	    TCP.log_.warn("pull: request.pack failed: " + e);
	    throw new CommException(e.toString());
	}

	byte [] buf = null;
	int i = 0;
	// The first connection that returns a complete reply ends the loop, so connections after it
	// never see this request.
	for (i = 0; i < nextCnt_; i++) {
	    try {
		TCP.log_.junk("pull: sending a request");
		int outsz = request.outSize();
		ostream_[i].write( (outsz >>> 24) & 0xFF );
		ostream_[i].write( (outsz >>> 16) & 0xFF );
		ostream_[i].write( (outsz >>>  8) & 0xFF );
		ostream_[i].write( (outsz >>>  0) & 0xFF );
	    } catch (IOException io) {
		TCP.log_.warn("pull: cannot write to server (server failed?): " + io);
		closeOne(i);
		// A failed header write skips the body and the reply read and moves straight to the next
		// connection.
		continue;
	    }
	    try {
		ostream_[i].write(request.outData(), 0, request.outSize());
		// Flushed so the request is out before the blocking read of the reply below.
		ostream_[i].flush();
		
		int ch1 = istream_[i].read();
		int ch2 = istream_[i].read();
		int ch3 = istream_[i].read();
		int ch4 = istream_[i].read();
		// read() returns -1 at end of stream, and the OR of the four values is negative exactly
		// when any of them is -1.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
		    throw new EOFException("reading message size");
		int bufsz = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
		TCP.log_.junk("pull: msg len: " + bufsz);
		// A first byte of 128 or more makes the decoded size negative.
		if (bufsz < 0)
		    throw new IOException("invalid message size: " + bufsz);
		// The buffer starts at no more than 65536 bytes and doubles when full, capped at bufsz, so
		// a large claimed size is not allocated up front: bufsz 200000 grows 65536, 131072,
		// 200000. It always ends exactly bufsz long, which unpack relies on through buf.length.
		// bufsz 0 gives an empty buffer and no reads.
		buf = new byte[Math.min(bufsz, 65536)];
		int index = 0;
		for ( ; index < bufsz; ) {
		    if (index == buf.length)
			buf = Arrays.copyOf(buf, (int) Math.min((long) bufsz,
								 2L * buf.length));
		    // read may return fewer bytes than requested, so the loop repeats until index reaches
		    // bufsz.
		    int nread = istream_[i].read(buf, index, buf.length - index);
		    if (nread < 0)
			throw new EOFException("reading message");
		    else
			index += nread;
		}
		TCP.log_.junk("pull: got a reply");
		break;
	    } catch (IOException io) {
		TCP.log_.warn("pull: cannot read from server (server failed?): " + io);
		closeOne(i);
	    }
	}
	if (nextCnt_ == 0) throw new CommException("no receiver");

	/* unpack returned message */
	try {
	    // Only one reply is ever returned, from the connection that answered.
	    MessageEvent [] replies = new MessageEvent[1];
	    replies[0] = new MessageEvent(tcp_.getStack());
	    replies[0].unpack(buf, buf.length);
	    return replies;
	} catch (Exception e) {
	    TCP.log_.warn("pull: cannot unpack message: " + e);
	    throw new CommException("cannot unpack message: " + e);
	}
    }
}
