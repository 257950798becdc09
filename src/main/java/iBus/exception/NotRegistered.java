/*
 * Checked exception whose message always begins with "NotRegistered".
 */
package iBus.exception;

public class NotRegistered extends iBusException {
    static final long serialVersionUID = -8378764302507889616L;

	public NotRegistered() {
		super("NotRegistered");
	}

	public NotRegistered(String details) {
		// Details "x" give the message "NotRegistered: x".
		super("NotRegistered: " + details);
	}
}
