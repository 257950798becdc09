/*
 * Checked exception whose message always begins with "NotSubscribed".
 */
package iBus.exception;

public class NotSubscribed extends iBusException {
    static final long serialVersionUID = 801182215182057076L;

	public NotSubscribed() {
		super("NotSubscribed");
	}

	public NotSubscribed(String details) {
		// Details "x" give the message "NotSubscribed: x".
		super("NotSubscribed: " + details);
	}
}
