/*
 * Runs the listener and talker programs in child JVMs that use the test's own java binary and
 * classpath, and reads each child's merged stdout and stderr. One test expects talker -n 5 to exit
 * with 0, print a push summary last, and have the listener print five postings numbered 0 to 4.
 * The other expects each bad command line to exit with 1 and print a usage line first.
 */
package iBus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.Test;

/** The programs as a user runs them, in the test JVM's network namespace. */
public class ProgramsTest {

    @Test(timeout = 60000)
    public void listenerGetsTheTalkersPostingsAndTalkerExitsAfterNum() throws Exception {
	Process listener = start(new String[] { "iBus.util.listener" });
	try {
	    BufferedReader out = new BufferedReader(new InputStreamReader(listener.getInputStream()));
	    // The talker starts only after the listener's first line, so the subscription exists
	    // before the first push.
	    assertTrue(out.readLine().startsWith("subscribed to "));
	    Process talker = start(new String[] { "iBus.util.talker", "-n", "5" });
	    // readAll returns when the talker's output closes, which happens once the process ends;
	    // waitFor then gives its exit code.
	    Vector lines = readAll(talker);
	    assertEquals(0, talker.waitFor());
	    assertTrue(lines.lastElement().toString().startsWith("5 push operations in "));
	    for (int i = 0; i < 5; i++) {
		// The listener prints one line per posting, ending with that posting's number.
		assertTrue(out.readLine().endsWith(": seq = " + i));
	    }
	} finally {
	    // The listener does not exit on its own, so it is destroyed.
	    listener.destroy();
	}
    }

    @Test(timeout = 60000)
    public void badOptionsPrintTheUsage() throws Exception {
	String[][] runs = {
	    { "iBus.util.listener", "-z" },
	    { "iBus.util.listener", "-d" },
	    { "iBus.util.talker", "-n" },
	    { "iBus.util.talker", "-x", "-s", "Unreliable" },
	};
	for (int i = 0; i < runs.length; i++) {
	    Process p = start(runs[i]);
	    Vector lines = readAll(p);
	    assertEquals(1, p.waitFor());
	    assertTrue(lines.firstElement().toString().startsWith("usage: "));
	}
    }

    private Process start(String[] args) throws Exception {
	String[] cmd = new String[args.length + 3];
	cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	cmd[1] = "-cp";
	cmd[2] = System.getProperty("java.class.path");
	System.arraycopy(args, 0, cmd, 3, args.length);
	// Merging stderr into stdout means usage text printed to either stream is read.
	return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    private Vector readAll(Process p) throws Exception {
	BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
	Vector lines = new Vector();
	// Reading stops at end of stream, which comes when the child closes its output.
	for (String l; (l = in.readLine()) != null; ) lines.addElement(l);
	return lines;
    }
}
