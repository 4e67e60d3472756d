package com.welbenex.etp.transaction.tn3270.server;

/**
 * Data cannot be sent to the peer of a session.
 */
public class SendException extends Exception {

	private static final long serialVersionUID = 1L;

	public SendException(String message) {
		super(message);
	}

	/**
	 * Keeps the I/O error that stopped the sending.
	 */
	public SendException(String message, Throwable cause) {
		super(message, cause);
	}
}
