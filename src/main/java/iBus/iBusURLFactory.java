package iBus;

import java.net.MalformedURLException;
import java.util.Hashtable;

/**
 * Create URLs in areas for certain systems.
 * <p>
 * iBus URLs are multicast. Unless an address is provided, the address is
 * derived from a hash of the system, the service name and the version.</p>
 * <p>
 * Each subject in an iBus system looks like this.</p>
 * 
 * <pre>
 *      /&lt;system>/&lt;service>/&lt;version>subject
 * </pre>
 * <p>
 * Unless a port is provided, the default iBus port is used.</p>
 * @see iBusURL
 */
public class iBusURLFactory {
    /**
	 * Beginning of private part of address space (all negative 
	 * int values >= this value are in the private part assuming
	 * the IP address is read as an int).
	 */
    public final static int ADDR_FIRST_PRIVATE = -536870400;  // 224.0.2.0
    
    /**
     * The last allowable address in the private part of the IP address
     * space. Anything greater than this value will be assumed to be in the
     * public part.
     */
    public final static int ADDR_LAST_PRIVATE = -536869633;  // 224.0.4.255
    
    /**
     * Next private address to be assigned.
     */
    public static int ADDR_NEXT_PRIVATE = ADDR_FIRST_PRIVATE;
    
	/**
	 * The first address in the public part of the IP address space.
	 */
    public final static int ADDR_FIRST_PUBLIC = -536869632;  // 224.0.5.0
    
    /**
     * The last address in the public part of the IP address space.
     */
    public final static int ADDR_LAST_PUBLIC = -528482305;  // 224.127.255.255
    
	// Reserved strings for systems...
	/**
	 * String associated with the production system.
	 */
	public final static String PROD_SYSTEM = "prod";

	/**
	 * String associated with the development system.
	 */
	public final static String DEV_SYSTEM = "dev";

	/**
	 * String associated with the test system.
	 */
	public final static String TEST_SYSTEM = "test";
	
	
	/**
	 * Default area name.
	 */
	public final static String DEFAULT_AREA = DEV_SYSTEM;
	
	    /*
	     * Static addr table.
	     */
	    protected static Hashtable privateAddresses_;
	    static {
	        // Keys map to private addresses handed out in order from ADDR_FIRST_PRIVATE.
	        privateAddresses_ = new Hashtable();
	        
	        // Post-increment: this key gets ADDR_FIRST_PRIVATE and ADDR_NEXT_PRIVATE moves one
	        // past it.
	        privateAddresses_.put("iBus.layers.REACH",
	            new Integer(ADDR_NEXT_PRIVATE++));
	    }
	
	/**
	 * The current system name.
	 */
	static private String system_;
	
	/**
		 * Create an iBusURL associated with the current system, e.g. /dev or
		 * /prod, etc. The default port will be used. This assumes
		 * that the <em>system</em> is getting sourced from the system property 
		 * iBusSystem, like so:<p><pre><code>
		 * 
		 * EX:	% java -DiBusSystem=dev MyClass
		 * <p>
		 * </code></pre>If no system property is found, then the dev
		 * system will be used by default.</p>
		 * 
		 * @param service the name of the middleware service, e.g. "OpRec".
		 * @param version the version of the middleware service, e.g. "0.4.2".
		 * @param name the name of a particular component of the software, e.g.
		 * "IntelEgg".
		 * 
		 * @return the created iBusURL.
		 */
		public static iBusURL create(String service, String version, String name) {
			// The system is read from iBusSystem on first use only; later property changes are
			// ignored.
			initSystem();
		    
			// determine the subject into the format for network
			// communication
			String s = formatSubject(system_, service, version, name);
			
			try {
			    // The address hashes system, service and version joined without separators, so
			    // ("a","bc") and ("ab","c") share an address. The name does not enter the address:
			    // all names of one service version share a group and differ only by subject.
			    return new iBusURL(createAddress(system_ + service + version), s);
	        } catch (MalformedURLException me) {
	            // The checked exception is rethrown unchecked, so callers need no throws clause.
	            throw new IllegalArgumentException(me.toString()); 
	        }        
	}
	
	/**
             * Create an iBusURL associated with the current system at the given
   	         * address. The default port will be used.
	 *
	 * @param service the name of the middleware service, e.g. "OpRec".
	 * @param version the version of the middleware service, e.g. "0.4.2".
	 * @param name the name of a particular component of the software, e.g.
	 * "IntelEgg".
	 * @param address InternetAddress for the specified system
	 * @return the created iBusURL.
	 */
	public static iBusURL create(String service, String version, String name, String address) {

		initSystem();
		
		// determine the subject into the format for network
		// communication
		String s = formatSubject(system_, service, version, name);
		
		try {
	            return new iBusURL(address, s);
	        } catch (MalformedURLException me) {
	            throw new IllegalArgumentException(me.toString()); 
	        }        
	}

	/**
             * 	Create an iBusURL associated with the current system at the given
	 * address. The specified port will be used.
	 *
	 * @param service the name of the middleware service, e.g. "OpRec".
	 * @param version the version of the middleware service, e.g. "0.4.2".
	 * @param name the name of a particular component of the software, e.g.
	 * "IntelEgg".
	 * @param address InternetAddress for the specified system
	 * @param port
	 * @return the created iBusURL.
	 */
	public static iBusURL create
	  (String service, String version, String name, String address, int port) {
	    
	    initSystem();

	    // determine the subject into the format for network
	    // communication
	    String s = formatSubject(system_, service, version, name);
	        
	    try {
	        // A negative port ends up as IllegalArgumentException.
	        return new iBusURL(address, s, port);
	    } catch (MalformedURLException me) {
	        throw new IllegalArgumentException(me.toString());
	    }
	}
	
	/**
	 * Generate an Internet address based on the provided string. USES A HASH
	 * BASED APROACH.
	 * <p>
	 * Take the hashCode for the string. Map it into the public part of the
	 * iBus multicast address space and generate an IP address there.</p>
	 * <p>
	 * This will not produce unique addresses; all strings with the same
	 * hash code get the same address.</p>
	 * 
	 * @param s the string to generate an IP multicast address for.
	 * 
	 * @return the IP multicast address
	 */
	public static String createAddress(String s) {		
		// numAddr is 8387327, so results run from ADDR_FIRST_PUBLIC up to ADDR_LAST_PUBLIC - 1.
		int numAddr = ADDR_LAST_PUBLIC - ADDR_FIRST_PUBLIC;
		
		int hash = s.hashCode();
		
		hash = hash + 1;
		
		if (hash < 0) {hash = -hash;}
		
		// Example: a folded hash of 10000000 gives 10000000 % 8387327 = 1612673, and adding
		// ADDR_FIRST_PUBLIC gives 224.24.160.129.
		int theAddr = Math.abs(hash % numAddr);
		theAddr += ADDR_FIRST_PUBLIC;

		StringBuffer sb = new StringBuffer();
		// The unsigned shift and mask give each octet as 0..255 even though addr is negative; the
		// high byte comes first.
		sb.append((theAddr >>> 24) & 0xFF);
		sb.append('.');
		sb.append((theAddr >>> 16) & 0xFF);
		sb.append('.');
		sb.append((theAddr >>> 8) & 0xFF);
		sb.append('.');
		sb.append(theAddr & 0xFF);
		
		return sb.toString();
	}
        
	/**
	 * Only keys put in privateAddresses_ are known; any other key throws RuntimeException.
	 */
	public static String createPrivateAddress(String key) {
	    Integer theAddr;
	    
	    if ((theAddr = (Integer) privateAddresses_.get(key)) == null)
	        throw new RuntimeException("unknown key " + key);
	    
	    return addrToString(theAddr.intValue());
	}
	
	public static String addrToString(int addr) {
        StringBuffer sb = new StringBuffer();
        sb.append((addr >>> 24) & 0xFF);
        sb.append('.');
        sb.append((addr >>> 16) & 0xFF);
        sb.append('.');
        sb.append((addr >>> 8) & 0xFF);
        sb.append('.');
        sb.append(addr & 0xFF);            
        return sb.toString();
	}

	/**
	 * Return the current system, initializing it if needed.
	 */
	public static String getSystem() {
	    initSystem();
	    return system_;
	}
	
	/**
	 * Extract (product) system part of the subject from a URL.
	 * 
	 * @param url the URL.
	 * @throws MalformedURLException
	 */
	public static String getSystemPart(iBusURL url) throws MalformedURLException {
		return getSubjectParts(url)[0];
	}
	
	/**
	 * Extract service part of the subject from a URL.
	 * 
	 * @param url the URL.
	 * @throws MalformedURLException
	 */
	public static String getServicePart(iBusURL url) throws MalformedURLException {
		return getSubjectParts(url)[1];
	}
	
	/**
	 * Extract version part of the subject from a URL.
	 * 
	 * @param url the URL.
	 * @throws MalformedURLException
	 */
	public static String getVersionPart(iBusURL url) throws MalformedURLException {
		return getSubjectParts(url)[2];
	}

	/**
	 * Extract component type part of the subject from a url.
	 * 
	 * @param url the URL.
	 * @throws MalformedURLException
	 */
	public static String getSubjectPart(iBusURL url) throws MalformedURLException {
		return getSubjectParts(url)[3];
	}

	/**
	 * Extract system, service, version and subject from a url.
	 * 
	 * @param url the URL.
	 * @throws MalformedURLException 
	 */
	public static String[] getSubjectParts(iBusURL url) throws MalformedURLException {
		// Expects formatSubject's layout. For example, "/<dev>/<OpRec>/<0.4.2>IntelEgg" gives
		// {"dev", "OpRec", "0.4.2", "IntelEgg"}. A subject lacking the markers makes substring
		// throw StringIndexOutOfBoundsException.
		String ret[] = new String[4];
		int ix = 0;
		String subj = url.getSubject();
		
		// Starting at 2 skips the leading "/<".
		ret[0] = new String(subj.substring(2, ix = subj.indexOf(">/<")));
		ret[1] = new String(subj.substring(ix + 3, ix = subj.indexOf(">/<", ix + 1)));
		// The version ends at the first '>' after the service, so the name part may contain '>'
		// but the version may not.
		ret[2] = new String(subj.substring(ix + 3, ix = subj.indexOf(">", ix + 1)));
		ret[3] = new String(subj.substring(ix + 1));
		
		return ret;
	}

	/**
	 * Determine the subject name into the format required for
	 * communication on the network.
	 * 
	 * @param system the product system which create the process
	 * @param service the name of the middleware service, e.g. "OpRec".
	 * @param version the version of the middleware service, e.g. "0.4.2".
	 * @param subject the name of a particular component of the software, e.g.
	 * "IntelEgg".
	 * 
	 * @return the formatted subject.
	 */
	private static String formatSubject(String system, String service, String version, String subject) {
		// Values are not escaped; a value containing ">/<" cannot be split back by
		// getSubjectParts.
		StringBuffer sb = new StringBuffer();
		sb.append("/<");
		sb.append(system);
		sb.append(">/<");
		sb.append(service);
		sb.append(">/<");
		sb.append(version);
		sb.append(">");
		sb.append(subject);
		return sb.toString();
	}
	
	/**
	 * Private constructor
	 */
	private iBusURLFactory() { ; }
	
	/**
	 * Initialize the system_ value from the iBusSystem property.
	 */
	private static void initSystem() {	
		// system_ is set once and cached afterwards.
		if (system_ != null) {
			return;
		}	
		String s;
		if ((s = System.getProperty("iBusSystem")) != null) {
			if (s.equals("")) {
				log_.panic("initSystem: malformed iBusSystem system property");
			} else {	
				system_ = s;
			}
		} else {
			// Used when iBusSystem is unset.
			system_ = DEFAULT_AREA;
		}
	}
	
	private static final Log log_ = new Log("iBusURLFactory");
}
