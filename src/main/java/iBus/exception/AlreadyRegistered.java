/*
 * Checked exception whose message always begins with "AlreadyRegistered".
 */
package iBus.exception;

public class AlreadyRegistered extends iBusException {
    static final long serialVersionUID = -3527208255639058818L;

	public AlreadyRegistered() {
		super("AlreadyRegistered");
	}
	
	public AlreadyRegistered(String details) {
		// Details "x" give the message "AlreadyRegistered: x".
		super("AlreadyRegistered: " + details);
	}
}
