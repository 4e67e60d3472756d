package com.welbenex.etp.transaction.tn3270.exception;

/**
 * A request about a session (for example closing one by its LU name) cannot be carried out.
 */
public class IMSException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must handle a session request that fails.
	 */
	public IMSException(String message) {
		super(message);
	}
}
