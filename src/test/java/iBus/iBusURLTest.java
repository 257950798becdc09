package iBus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.MalformedURLException;

import org.junit.Test;

public class iBusURLTest {

    @Test
    public void parsesWithAndWithoutPort() throws Exception {
	// The subject keeps its leading slash, so "/a/b" is split off after the port.
	iBusURL u = new iBusURL("ibus://224.1.2.3:9000/a/b");
	assertEquals("224.1.2.3", u.getAddress());
	assertEquals(9000, u.getPort());
	assertEquals("/a/b", u.getSubject());
	assertTrue(u.isMulticastURL());
	// toString followed by parsing must give an equal URL.
	assertEquals(u, new iBusURL(u.toString()));
	// setPort changes this URL in place, and toString and equals then follow the new port.
	u.setPort(9001);
	assertEquals("ibus://224.1.2.3:9001/a/b", u.toString());
	assertEquals(new iBusURL("ibus://224.1.2.3:9001/a/b"), u);

	iBusURL d = new iBusURL("ibus://127.0.0.1/a");
	// With no port in the string, the URL takes iBusURL.getDefaultPort().
	assertEquals(iBusURL.getDefaultPort(), d.getPort());
	assertFalse(d.isMulticastURL());
    }

    @Test
    public void malformedURLsAreRefused() {
	String[] bad = {
	    "http://224.1.2.3:9000/a",	// not ibus://
	    "ibus://224.1.2.3:9000",	// no subject
	    "ibus://224.1.2.3:9000/a/",	// trailing /
	    "ibus://224.1.2.3:-1/a",	// negative port
	    "ibus://224.1.2.3:x/a",	// port not a number
	    "ibus://:9000/a",		// no address
	};
	for (int i = 0; i < bad.length; i++) {
	    try {
		new iBusURL(bad[i]);
		fail("accepted " + bad[i]);
	    } catch (MalformedURLException e) {
	    }
	}
	try {
	    // This constructor takes address, subject and port, and the subject must begin with a
	    // slash.
	    new iBusURL("224.1.2.3", "a", 9000);
	    fail("accepted a subject without /");
	} catch (MalformedURLException e) {
	}
    }

    @Test
    public void factoryCreatesURLsWhoseSubjectSplitsBack() throws Exception {
	// With no address given, the URL goes to the multicast address that createAddress derives from
	// getSystem() plus name plus version, at the default port.
	iBusURL u = iBusURLFactory.create("OpRec", "0.4.2", "IntelEgg");
	assertTrue(u.isMulticastURL());
	assertEquals(iBusURL.getDefaultPort(), u.getPort());
	assertEquals(iBusURLFactory.createAddress(iBusURLFactory.getSystem() + "OpRec0.4.2"),
		     u.getAddress());
	assertArrayEquals(new String[] { iBusURLFactory.getSystem(), "OpRec", "0.4.2", "IntelEgg" },
			  iBusURLFactory.getSubjectParts(u));

	// An explicit address replaces the derived one, and a fifth argument sets the port; a negative
	// port throws IllegalArgumentException, not MalformedURLException.
	iBusURL a = iBusURLFactory.create("OpRec", "0.4.2", "/x", "127.0.0.1");
	assertEquals("127.0.0.1", a.getAddress());
	assertEquals(iBusURL.getDefaultPort(), a.getPort());
	assertEquals(7000, iBusURLFactory.create("OpRec", "0.4.2", "/x", "127.0.0.1", 7000).getPort());
	try {
	    iBusURLFactory.create("OpRec", "0.4.2", "/x", "127.0.0.1", -1);
	    fail("negative port");
	} catch (IllegalArgumentException e) {
	}
    }

    @Test
    public void createdAddressesStayInThePublicRange() {
	String[] keys = { "", "a", "dev" + "OpRec0.4.2", "prod" + "x" + "1", "zzzzzzzzzzzzzzzzzzzzzzz" };
	for (int i = 0; i < keys.length; i++) {
	    String[] o = iBusURLFactory.createAddress(keys[i]).split("\\.");
	    // The four octets are packed high byte first, so a first octet of 224 or more sets the
	    // sign bit and addr is compared as a negative int.
	    int addr = (Integer.parseInt(o[0]) << 24) | (Integer.parseInt(o[1]) << 16) |
		(Integer.parseInt(o[2]) << 8) | Integer.parseInt(o[3]);
	    assertTrue(keys[i], addr >= iBusURLFactory.ADDR_FIRST_PUBLIC &&
		       addr <= iBusURLFactory.ADDR_LAST_PUBLIC);
	}
    }

    @Test
    public void hierarchicalMatchFollowsSubjectLevels() throws Exception {
	iBusURL a = new iBusURL("ibus://224.1.2.3:9000/a");
	// The other URL matches at the same address and port when its subject equals this one or lies
	// below it at a slash: "/a" covers "/a/b" but not "/ab", a different port never matches, and
	// the root "/" covers "/a".
	assertTrue(a.hierarchicalMatch(new iBusURL("ibus://224.1.2.3:9000/a")));
	assertTrue(a.hierarchicalMatch(new iBusURL("ibus://224.1.2.3:9000/a/b")));
	assertFalse(a.hierarchicalMatch(new iBusURL("ibus://224.1.2.3:9000/ab")));
	assertFalse(a.hierarchicalMatch(new iBusURL("ibus://224.1.2.3:9001/a/b")));
	assertTrue(new iBusURL("ibus://224.1.2.3:9000/").hierarchicalMatch(a));
    }
}
