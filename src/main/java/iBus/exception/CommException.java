/*
 * Checked exception whose message always begins with "CommException".
 */
package iBus.exception;

public class CommException extends iBusException {
    static final long serialVersionUID = -6180716375272119859L;

	public CommException() {
		super("CommException");
	}

	public CommException(String details) {
		// Details "x" give the message "CommException: x".
		super("CommException: " + details);
	}
}
