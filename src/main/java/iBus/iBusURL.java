package iBus;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

/** iBusURL is an abstraction for iBus URLs. The syntax for
 * iBus URLs is fairly simple:</p>
 * 
 * <p>
 * <code>
 * ibusURLStr ::= prot inetAddr subject<br>
 *	  prot = "ibus://"<br/>
 *	  inetAddr = internet_address string acceptable to java.net.InetAddress<br/>
 *	  subject = same delimiters as file system path.
 * </code></p>
 * 
 * <p>Examples of valid iBus URLs can be seen below. The port
 * number is optional.</p>
 * 
 * <pre>
 *
 *    h[0]: ibus://230.1.2.3/rchapp/dev/1.0/mod1.c++
 *    h[1]: ibus://230.1.2.3/rchapp/dev/1.0/mod2.c++
 *    h[2]: ibus://230.1.2.3/rchapp/dev/1.0/mod3.c++
 * </pre>
 * 
 * @see iBusURLFactory
 */
public final class iBusURL implements Serializable {
    /**
     * urlStr_ is transient, so after deserialization toString rebuilds it; hashCode_ is serialized
     * with the other fields.
     */
    static final long serialVersionUID = -1777144532828918896L;
    
	/**
	 * Assigned once in the static initializer below, from a URL with no explicit port.
	 */
	public static iBusURL NULL_URL;
		
	/**
	 * Create an iBus URL.
	 *
	 * @param inetAddr internet address.
	 * @param subject iBus subject.
	 *
	 */
	public iBusURL(String inetAddr, String subject)
		throws MalformedURLException {

		// This resolves the address and may block; an empty address is rejected before any lookup.
		multicast_ = checkInetAddr(inetAddr);
		protocol_ = ibusProto();
		inetAddr_ = inetAddr;
		subject_  = subject;
		initDefaultPort();
		port_ = defaultPort_;
		// The hash is taken before the subject is checked; if the check fails, the object is never
		// returned.
		hashCode_ = toString().hashCode();

		// The subject must start with '/' and may end with '/' only when it is exactly "/". For
		// example, "/a" and "/" pass, while "" and "/a/" fail.
		if (subject.length() == 0 ||
			subject.charAt(0) != delimitor_ ||
			(subject.length() > 1 && subject.endsWith("/"))) {
			throw new MalformedURLException("bad subject: " + subject);
		}
	}

	/**
	 * Create an iBus URL.
	 *
	 * @param inetAddr internet address.
	 * @param subject iBus subject.
	 * @param port port number.
	 *
	 */
	public iBusURL(String inetAddr, String subject, int port)
		throws MalformedURLException {

		multicast_ = checkInetAddr(inetAddr);
		protocol_ = ibusProto();
		inetAddr_ = inetAddr;
		subject_ = subject;
		port_ = port;
		hashCode_ = toString().hashCode();

		// Port 0 is accepted; only negative ports are rejected.
		if (port < 0) {
			throw new MalformedURLException("port < 0 not permitted");
		}
			
		if (subject.length() == 0 ||
			subject.charAt(0) != delimitor_ ||
			(subject.length() > 1 && subject.endsWith("/"))) {
			throw new MalformedURLException("bad subject: " + subject);
		}
	}

	/**
	 * Create an iBus URL from a string representation.
	 *
	 * @param url iBus URL.
	 *
	 * @throws MalformedURLException
	 */
	public iBusURL(String url) throws MalformedURLException {
		parseURL(url);
		hashCode_ = toString().hashCode();
	}

	/**
	 * Return the String representation of the iBus URL.
	 *
	 * @return String representation of the iBus URL.
	 */
	public String toString() {	

		// The string is cached only when the port is nonzero; with port 0 it is rebuilt on every
		// call.
		if (urlStr_ != null) {
			return urlStr_;
		}
		
		if (port_ != 0) {
			StringBuffer sb = new StringBuffer();
			sb.append(protocol_);
			sb.append(inetAddr_);
			sb.append(":");
			sb.append(port_);
			sb.append(subject_);
			urlStr_ = sb.toString();
			return urlStr_;
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(protocol_);
			sb.append(inetAddr_);
			sb.append(":");
			sb.append(port_);
			sb.append(subject_);
			return sb.toString();
		}
	}

	/**
	 * Return the internet address part.
	 *
	 * @return internet address part.
	 */
	public String getAddress() {
		return inetAddr_;
	}

	/**
	 * Return the host name part.
	 *
	 * @return Host name part.
	 */
	public String getHostName() {
		try {
			// This may do a reverse lookup. If the lookup fails, the address text is returned as
			// given.
			return InetAddress.getByName(inetAddr_).getHostName();
		} catch (UnknownHostException e) {
			return inetAddr_;
		}
	}

	/**
	 * Return the iBus subject part.
	 *
	 * @return iBus subject part.
	 */
	public String getSubject() {
		return subject_;
	}

	/**
	 * Return the port number part.
	 *
	 * @return port number.
	 */
	public int getPort() {
		return port_;
	}

	/**
	 * Set the port number part.
	 *
	 * @param port port number.
	 */
	public void setPort(int port) {
		port_ = port;
		urlStr_ = null;
		hashCode_ = toString().hashCode();
	}

	/**
	 * Does this iBusURL refer to multicast?
	 *
	 * @return true if multicast.
	 */
	public boolean isMulticastURL() {
		return multicast_;
	}

	/**
	 * Are the iBusURLs equal?
	 *
	 * @return true if equal.
	 */
	public boolean equals(Object url) {
		// Equality compares string forms, so a host name and its numeric address give unequal
		// URLs.
		if (this == url) return true;
		if (!(url instanceof iBusURL)) return false;
		return toString().equals(url.toString()); 
	}

	public boolean hierarchicalMatch(iBusURL url) {
		String thisstr = new StringBuffer(String.valueOf(inetAddr_)).append(":").append(port_).append(subject_).toString();
		String urlstr = new StringBuffer(String.valueOf(url.getAddress())).append(":").append(url.getPort()).append(url.getSubject()).toString();
		if (thisstr.equals(urlstr)) {
			return true;
		} else if (urlstr.startsWith(thisstr) && subject_.equals("/")) {
			return true;
		} else if (urlstr.startsWith(thisstr) && urlstr.charAt(thisstr.length()) == '/') {
			return true;
		}

		return false;
	}
	
	/**
	 * HashCode from string value of iBusURL.
	 *
	 * @return hash code.
	 */
	public int hashCode() {
		// The hash is recomputed by setPort, the only mutator.
		return hashCode_;
	}

	/**
	 * Get the iBus protocol string which is currently "ibus://".
	 * 
	 * @return iBus protocol string.
	 */
	public static String ibusProto() { return "ibus://"; }

	/**
	 * Subject path under which replies to requests are received.
	 *
	 * @return iBus subject path for replies.
	 */
	public static String replySubject() { return "/ibus/reply"; }

	/**
	 * The default iBus system-wide port.
	 * 
	 * @return default iBus port.
	 */	
	public static int getDefaultPort() {
		initDefaultPort();
		return defaultPort_; 
	}

	/**
	 * Check the validity of the internet address. An invalid internet address
	 * will cause all kinds of bad things to occur.
	 * 
	 * @param inetAddr internet address.
	 * @return true if multicast address.
	 */
	protected static boolean checkInetAddr(String inetAddr)
		throws MalformedURLException {

		// Checked first because InetAddress.getByName("") resolves to the loopback address instead
		// of failing.
		if (inetAddr.length() == 0) {
			throw new MalformedURLException("null internet address");
		}

		InetAddress a;

		try {
			// NOTE: THIS MAY BLOCK WHILE THE
			// INETADDR IS BEING RESOLVED.
			//
			a = InetAddress.getByName(inetAddr);
		} catch (Exception e) {
			// Every lookup failure is reported as a malformed URL.
			throw new MalformedURLException("InetURL.checkInetAddr: " + e);
		}

		// The multicast flag comes from the resolved address, not from the text.
		return a.isMulticastAddress();
	}

	/**
	 * Parse a URL.
	 * 
	 * @param url iBusURL String representation.
	 */
	protected void parseURL(String url) throws MalformedURLException {

		try {
			if (!url.startsWith(ibusProto())) {
				throw new MalformedURLException("Malformed iBus URL: " + url);
			}

			protocol_ = ibusProto();
			int protEnd = protocol_.length();
			int portBegin = url.indexOf(":", protEnd);
			int subjBegin = url.indexOf("/", protEnd);

			if (subjBegin == -1) {
				throw new MalformedURLException("Malformed iBus URL: " + url);
			}
			
			if (portBegin > -1) {
				// A non-numeric port throws NumberFormatException, which is rewrapped below.
				port_ = Integer.parseInt(url.substring(portBegin + 1, subjBegin));
				inetAddr_ = url.substring(protEnd, portBegin);
			} else {
				initDefaultPort();
				port_ = defaultPort_;
				inetAddr_ = url.substring(protEnd, subjBegin);
			}
			
			if (port_ < 0) {
				throw new MalformedURLException("port <= 0 not permitted");
			}

			// this may block while the host name is being resolved
			//
			multicast_  = checkInetAddr(inetAddr_);
			subject_ = url.substring(subjBegin);

			if (subject_.length() > 1 && subject_.endsWith("/")) {
				throw new MalformedURLException("trailing / character");
			}
		} catch (Exception e) {
			// Every failure, including the MalformedURLExceptions above, is rewrapped with the
			// original's toString as the message.
			throw new MalformedURLException(e.toString());
		}
	}
	
		/** Internet address. */
		private String inetAddr_;

		/** Subject part. */
		private String subject_;

		/** Port number part. */
		private int port_ = -1;

		/** String representation of iBusURL. */
		private transient String urlStr_;
		
		
		/** Default port number. */
		private static int defaultPort_ = -1;

		/** iBus subject delimitor. */
		private static final char delimitor_ = '/';


		/** iBus protocol. */
		private String protocol_;

		/** If multicast_ is true then the InetAddr is resolved to a multicast
		 address.
		*/
		private boolean multicast_;

		/** hash code of String representation of iBusURL. */
		private int hashCode_ = -1;

	static private void initDefaultPort() {
		// The default port is read once; later changes to iBusPort are ignored. A non-numeric
		// value throws NumberFormatException.
		if (defaultPort_ != -1) return;
		String s;
		if ((s = System.getProperty("iBusPort")) != null) {
			if (s.equals("")) {
				log_.panic("static: malformed iBusPort system property");
			} else {
				defaultPort_ = Integer.parseInt(s);
			}
		} else {
			// Used when the iBusPort property is unset.
			defaultPort_ = 8733;
		}
	}
	
	static final Log log_;
	
	static {
		// log_ must be set before NULL_URL is built, because initDefaultPort may call log_.panic.
		log_ = new Log("iBusURL");
		
		try {
			// This runs at class load and resolves the address there.
			NULL_URL = new iBusURL("ibus://227.0.0.0/ibus/null");
		} catch (Exception e) {
			log_.panic("nullURL: internal error: " + e);
		}
	}
}
