package com.welbenex.etp.transaction.tn3270.security;

/**
 * A sign-on, a password change or a security setup failed; the message is shown to the user.
 */
public class TrxSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public TrxSecurityException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying error, such as a NamingException, in the stack trace while the message
	 * goes to the user.
	 */
	public TrxSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
