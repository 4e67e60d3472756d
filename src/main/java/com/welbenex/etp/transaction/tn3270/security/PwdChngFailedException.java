package com.welbenex.etp.transaction.tn3270.security;

/**
 * A new password was refused (the two entries differ, or the old password is wrong).
 */
public class PwdChngFailedException extends TrxSecurityException {

	private static final long serialVersionUID = 1L;

	/**
	 * Being a TrxSecurityException, it is caught by every handler of that type.
	 */
	public PwdChngFailedException(String message) {
		super(message);
	}
}
