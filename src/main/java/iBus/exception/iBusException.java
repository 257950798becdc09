/*
 * Root checked exception for the prefixed exception classes shown here.
 */
package iBus.exception;

public class iBusException extends Exception {
    static final long serialVersionUID = -9054152385717995393L;

	public iBusException() {
		super("iBusException");
	}

	public iBusException(String details) {
		// Details are stored as the message without any prefix.
		super(details);
	}
}
