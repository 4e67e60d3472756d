package com.welbenex.etp.transaction.tn3270.exception;

/**
 * No screen format of the store holds the output message that was asked for.
 */
public class FormatNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every caller has to handle a missing format.
	 */
	public FormatNotFoundException(String message) {
		super(message);
	}
}
