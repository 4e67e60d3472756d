package com.welbenex.etp.transaction.tn3270.exception;

/**
 * The terminal sent a telnet command sequence that cannot be read.
 */
public class IACException extends Exception {

	/**
	 * Fixed so serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so a bad command sequence must be handled by the caller.
	 */
	public IACException(String message) {
		super(message);
	}
}
