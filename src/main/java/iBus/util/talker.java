/*
 * Command-line test program that repeatedly pushes or pulls a two-slot Posting on an iBus channel
 * and reports timing. main parses options and builds the default "Reliable" stack unless -s names
 * one. It registers as talker, then sends in timed batches. Slot 0 holds the payload and slot 1 an
 * increasing Integer sequence number, which the listener reads back and prints. With -n the
 * program exits after one batch; otherwise it loops forever.
 */
package iBus.util;

import iBus.Application;
import iBus.Log;
import iBus.Posting;
import iBus.Stack;
import iBus.iBusURL;
import iBus.iBusURLFactory;
import iBus.layers.NAK;
import iBus.layers.REACH;

import java.net.MalformedURLException;
import java.util.Random;

/**
 * <b>talker</b> posts <b>Posting</b>s on an iBus channel.
 * It serves as a test case for push/pull posting.
 * Postings with increasing sequence numbers are posted.
 */


public class talker {

    public static void usage(String app) {
	System.err.println("usage: " + app + " [-u iBusURL] [-s stack] " +
                           " [-m message] [-t interval] [-n num] [-r]");
	System.err.println("   -u iBusURL : the url to post to");
	System.err.println("   -s stack   : the iBus protocol stack to use");
	System.err.println("   -x         : dump transmission statistics (not walid with -s!)");
	System.err.println("   -t interval: interval(msec) inbetween pushes or pulls " 
                           + "(not valid with -s!)");
	System.err.println("   -m size    : multicast a random message of size m bytes");
	System.err.println("   -q         : quiet");
	System.err.println("   -n num     : exit after num push or pull operations");
	System.err.println("   -r         : re-register after each push or pull");
	System.err.println("   -o         : failure timeout interval");
	System.err.println("   -w         : wait before first push or pull");
	System.err.println("   -v         : verbose (print membership information)");
	System.err.println("   -p         : do pull communication");
	// Exits with status 1, and every argument check in main relies on this to stop processing.
	System.exit(1);
    }

    public static void main(String[] argv) {

	Application.setAppName("talker");

	// Without -m the payload is a one-byte array.
	byte [] message = new byte[1];
	iBusURL url = null;
	Stack stack = null;
	boolean quiet = false;
	int intervalMsecs = 0;
	boolean reregister = false;
	boolean statistics = false;
	int num = -1;
	int timeout = -1;
	int msgSize = 0;
	boolean doWait = false;
	boolean doPull = false;
	boolean verbose = false;

	Random rnd = new Random();

	for (int i = 0; i < argv.length; i++) {
	    if (argv[i].equals("-u")) {
		if (argv.length == i+1) usage("talker");
		try {
		    url = new iBusURL(argv[++i]);
		} catch (MalformedURLException e) {
		    log_.panic("malformed url: " + argv[i]);
		}
	    } else if (argv[i].equals("-s")) {
		if (argv.length == i+1) usage("talker");
		stack = new Stack(argv[++i]);
	    } else if (argv[i].equals("-m")) {
		if (argv.length == i+1) usage("talker");
		msgSize = Integer.parseInt(argv[++i]);
		// Zero and negative sizes are rejected here, before the array is built.
		if (msgSize <= 0) usage("talker");
		message = new byte[msgSize];
		rnd.nextBytes(message);
	    } else if (argv[i].equals("-q")) {
		quiet = true;
	    } else if (argv[i].equals("-t")) {
		if (argv.length == i+1) usage("talker");
		intervalMsecs = Integer.parseInt(argv[++i]);
	    } else if (argv[i].equals("-r")) {
		reregister = true;
	    } else if (argv[i].equals("-n")) {
		if (argv.length == i+1) usage("talker");
		num = Integer.parseInt(argv[++i]);
	    } else if (argv[i].equals("-o")) {
		if (argv.length == i+1) usage("talker");
		timeout = Integer.parseInt(argv[++i]);
	    } else if (argv[i].equals("-w")) {
                doWait = true;
	    } else if (argv[i].equals("-x")) {
		statistics = true;
	    } else if (argv[i].equals("-p")) { 
		doPull = true;
	    } else if (argv[i].equals("-v")) { 
		verbose = true;
	    } else {
		usage("talker");
	    }
	}

	if (stack == null) {
	    stack = new Stack("Reliable");
	    if (statistics) {
		NAK nak = (NAK) stack.getProtocolObject("NAK");
		nak.setStatistics(true);
	    }
	    if (timeout != -1) {
		REACH reach = (REACH) stack.getProtocolObject("REACH");
		reach.setTimeout(timeout);
	    }
	} else if (statistics || timeout != -1) {
	    usage("talker");
	}

	if (url == null) {
	    try {
		url = iBusURLFactory.create("iBus.util.talker", "0.5", "/messages");
	    } catch (Exception e) {
		log_.panic("main: internal error: " + e);
	    }
	}
	
	
	if (verbose) {
	    TalkerMembership mbr = new TalkerMembership();
	    try {
		stack.registerMonitor (url, mbr);
	    } catch (Exception e) {
		log_.panic("registerMonitor failed: " + e);
	    }
	}
	
	try {
	    // Registered once here; with -r the loop below also unregisters and registers again before
	    // every send.
	    stack.registerTalker(url);
	} catch (Exception e) {
	    log_.panic("registerTalker failed: " + e);
	}

	if (doPull) {
	    System.err.println("Measuring PULL performance");
	} else {
	    System.err.println("Measuring PUSH performance");
	}


	// A value of -1 means no -n was given, and batches of 1000 repeat forever. -n 0 or any other
	// negative value gives a batch with no sends, after which the program exits.
	int count = (num == -1) ? 1000 : num;
	int seq = 0;
	Posting p = new Posting();
	p.setLength(2);
	p.setObject(0, message);

        if (doWait) {
            System.err.println("Waiting to start...");
            try {
                // Fixed 10-second pause.
                Thread.sleep(10000);
            } catch (Exception e) {}
            System.err.println("Now starting...");
        }
	while (true) {
	    long now = System.currentTimeMillis();
	    int i = 0;
	    try {
		// Sends are timed in batches of 1000, or in one of num with -n. Any exception ends the current batch, and seq
		// carries on into the next one.
		for (i = 0; i < count; i++) {
		    p.setObject(1, new Integer(seq++));
		    // With -r the interval sleep falls between unregistering and registering again, so
		    // each send follows a fresh registration.
		    if (reregister) {
			stack.unregisterTalker(url);
			Thread.sleep(intervalMsecs);
			stack.registerTalker(url);
		    } else {
			Thread.sleep(intervalMsecs);
		    }
		    if (!quiet) System.err.println("sending to " +
						   url + " seq " + (seq-1));
		    if (doPull) {
			stack.pull(url, p);
		    } else {
			stack.push(url, p);
		    }
		    // seq runs across batches, so this line appears after every 100 sends overall, not per
		    // batch.
		    if (seq % 100 == 0)
			System.err.println("" + seq + " messages sent");
	 	}
	    } catch (Exception e) {
		log_.warn((doPull ? "pull failed: " : "push failed: ") + e);
	    }
	    // i counts the sends that finished: an exception on the fifth send leaves i at 4. Elapsed
	    // milliseconds are divided as a float, so 2500 ms prints 2.5 seconds.
	    System.err.println("" + i + (doPull ? " pull" : " push") + 
		               " operations in " + 
			       (float) (System.currentTimeMillis() - now) / 1000 
			       + " seconds.");
	    if (num != -1) System.exit(0);
	}
    }

    static Log log_ = new Log("talker");
}
