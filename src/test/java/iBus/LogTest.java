/*
 * Expects Log.panic to throw a RuntimeException carrying the given text instead of returning.
 */
package iBus;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LogTest {

    @Test
    public void panicNeverReturns() {
	try {
	    new Log("LogTest").panic("cannot go on");
	    fail("panic returned");
	} catch (RuntimeException e) {
	    assertTrue(e.getMessage().contains("cannot go on"));
	}
    }
}
