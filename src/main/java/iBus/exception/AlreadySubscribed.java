/*
 * Checked exception whose message always begins with "AlreadySubscribed".
 */
package iBus.exception;

public class AlreadySubscribed extends iBusException {
    static final long serialVersionUID = -1024821107611963732L;
	
    public AlreadySubscribed() {
		super("AlreadySubscribed");
	}

	public AlreadySubscribed(String details) {
		// Details "x" give the message "AlreadySubscribed: x".
		super("AlreadySubscribed: " + details);
	}
}
