package com.welbenex.etp.transaction.tn3270.exception;

/**
 * The TN3270 server cannot start: its configuration, character sets or screen formats are wrong
 * or cannot be read.
 */
public class InitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitializationException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure, such as an IOException from reading the settings, as the
	 * cause.
	 */
	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
