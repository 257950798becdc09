/*
 * Command-line test program that subscribes to an iBus channel and prints what arrives through a
 * ListenerReceiver. main parses options, falls back to a default URL and a "Reliable" stack, and
 * can register the same receiver as membership monitor. It then subscribes and blocks until the
 * stack exits. Every failed setup step goes to log_.panic.
 */
package iBus.util;

import iBus.Application;
import iBus.Log;
import iBus.Stack;
import iBus.iBusURL;
import iBus.iBusURLFactory;
import iBus.layers.NAK;
import iBus.layers.REACH;

import java.net.MalformedURLException;

public class listener {

    /**
     * Write out usage string
     * @param app application to be written in usage string
     */
    public static void usage(String app) {
	System.err.println("usage: " + app + " [-u iBusURL] [-s stack] [-q]");
	System.err.println("   -u iBusURL: the url to subscribe to");
	System.err.println("   -s stack  : the iBus protocol stack to use");
	System.err.println("   -q        : quiet, show only statistics");
	System.err.println("   -v        : verbose, show membership changes");
	System.err.println("   -d msec   : msec to sleep in dispatchPush");
	System.err.println("   -x        : dump transmission statistics");
	System.err.println("   -o        : failure timeout interfal");
	// Exits with status 1, so an unknown option or a missing value stops the program before any
	// later parsing.
	System.exit(1);
    }

    /**
     * main program of listener test program.
     */
    public static void main(String argv[]) {

	Application.setAppName("listener");

	String appName = "listener";
	iBusURL url = null;
	Stack stack = null;
	boolean quiet = false;
	boolean verbose = false;
	boolean statistics = false;
	int sleepMsec = 0;
	int timeout = -1;
	
	for (int i = 0; i < argv.length; i++) {
	    if (argv[i].equals("-u")) {
		// Checked before ++i so that a trailing option with no value goes to usage instead of
		// reading past argv.
		if (argv.length == i+1) usage(appName);
		try {
		    url = new iBusURL(argv[++i]);
		} catch (MalformedURLException e) {
		    log_.panic("malformed url: " + argv[i]);
		}
	    } else if (argv[i].equals("-q")) {
		quiet = true;
	    } else if (argv[i].equals("-v")) {
		verbose = true;
	    } else if (argv[i].equals("-s")) {
		if (argv.length == i+1) usage(appName);
		stack = new Stack(argv[++i]);
	    } else if (argv[i].equals("-d")) {
		if (argv.length == i+1) usage(appName);
		// A non-numeric value throws NumberFormatException, which is not caught here.
		sleepMsec = Integer.parseInt(argv[++i]);
	    } else if (argv[i].equals("-o")) {
		if (argv.length == i+1) usage(appName);
		timeout = Integer.parseInt(argv[++i]);
	    } else if (argv[i].equals("-x")) {
		statistics = true;
	    } else {
		usage(appName);
	    }
	}
	
	if (url == null) {
	    try {
		// This is the same default channel the talker uses, so the two programs meet without -u.
		url = iBusURLFactory.create("iBus.util.talker", "0.5", "/messages");
	    } catch (Exception e) {
		log_.panic("main: internal error: "+e);
	    }
	}

	if (stack == null) {
	    stack = new Stack("Reliable");
	    // -x and -o only tune the default stack; with -s they have no effect.
	    if (statistics) {
		NAK nak = (NAK) stack.getProtocolObject("NAK");
		nak.setStatistics(true);
	    }
	    if (timeout != -1) {
		REACH reach = (REACH) stack.getProtocolObject("REACH");
		reach.setTimeout(timeout);
	    }
	}

	ListenerReceiver rcv = new ListenerReceiver(quiet, sleepMsec);

	if (verbose) {
	    try {
		stack.registerMonitor(url, rcv);
	    } catch (Exception e) {
		log_.panic("listener: registerMonitor failed: " + e);
	    }
	}
	try {
	    stack.subscribe(url, rcv);
	    System.err.println("subscribed to " + url);
	    // Blocks the main thread, while postings arrive through rcv's callbacks.
	    stack.waitTillExit();
	} catch (Exception e) {
	    log_.panic(appName + ": cannot subscribe to " 
		       + url + ": " + e);
	}
    }

    static Log log_ = new Log("listener");
}
