package iBus.layers;

import iBus.MessageEvent;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * An endpoint of TCP: its open connections, each a socket with an
 * unbuffered stream pair. An endpoint made with a ServerSocket accepts
 * connections and passes each framed message read from them up
 * through TCP: a 4-byte big-endian size, then a packed MessageEvent.
 */
class TCP_Endpoint implements Runnable {

    protected TCP_Endpoint(Socket cnt, TCP tcp) {
	tcp_ = tcp;
	try {
	    addConnection(cnt);
	} catch (IOException e) {
	    TCP.log_.warn("TCP_Endpoint: " + e);
	}
    }

    protected TCP_Endpoint(ServerSocket srv, TCP tcp) {
	tcp_ = tcp;
	server_ = srv;
	Thread t = new Thread(this, "TCP.accept " + srv.getLocalPort());
	t.setDaemon(true);
	t.start();
    }

    /** Closes connection i; the connections after it move down. */
    protected synchronized void closeOne(int i) {
	try {
	    socket_[i].close();
	} catch (IOException e) {
	    TCP.log_.warn("closeOne: " + e);
	}
	nextCnt_--;
	System.arraycopy(socket_, i + 1, socket_, i, nextCnt_ - i);
	System.arraycopy(ostream_, i + 1, ostream_, i, nextCnt_ - i);
	System.arraycopy(istream_, i + 1, istream_, i, nextCnt_ - i);
    }

    /** Closes the server socket, if any, and all connections. */
    protected synchronized void close() {
	if (server_ != null) {
	    try {
		server_.close();
	    } catch (IOException e) {
		TCP.log_.warn("close: " + e);
	    }
	}
	while (nextCnt_ > 0) {
	    closeOne(nextCnt_ - 1);
	}
    }

    /** Accepts connections, each read by a thread of its own. */
    public void run() {
	while (true) {
	    final Socket s;
	    try {
		s = server_.accept();
		addConnection(s);
	    } catch (IOException e) {
		TCP.log_.info("run: accept ends: " + e);
		return;
	    }
	    Thread t = new Thread("TCP.reader " + s.getRemoteSocketAddress()) {
		    public void run() { readConnection(s); }
		};
	    t.setDaemon(true);
	    t.start();
	}
    }

    /** Reads framed messages from s until it ends, then closes it. */
    private void readConnection(Socket s) {
	try {
	    DataInputStream in = new DataInputStream(s.getInputStream());
	    OutputStream out = s.getOutputStream();
	    while (true) {
		byte[] buf = new byte[in.readInt()];
		in.readFully(buf);
		MessageEvent msg = new MessageEvent(tcp_.getStack());
		msg.unpack(buf, buf.length);
		tcp_.putEvent(msg, out);
	    }
	} catch (Exception e) {
	    TCP.log_.info("readConnection: " + s.getRemoteSocketAddress() + ": " + e);
	}
	synchronized (this) {
	    for (int i = 0; i < nextCnt_; i++) {
		if (socket_[i] == s) {
		    closeOne(i);
		}
	    }
	}
    }

    private synchronized void addConnection(Socket s) throws IOException {
	if (nextCnt_ == socket_.length) {
	    socket_ = Arrays.copyOf(socket_, 2 * nextCnt_);
	    ostream_ = Arrays.copyOf(ostream_, 2 * nextCnt_);
	    istream_ = Arrays.copyOf(istream_, 2 * nextCnt_);
	}
	socket_[nextCnt_] = s;
	ostream_[nextCnt_] = s.getOutputStream();
	istream_[nextCnt_] = s.getInputStream();
	nextCnt_++;
    }

    protected TCP tcp_;
    /** number of open connections */
    protected int nextCnt_;
    protected OutputStream[] ostream_ = new OutputStream[1];
    protected InputStream[] istream_ = new InputStream[1];
    private Socket[] socket_ = new Socket[1];
    private ServerSocket server_;
}
