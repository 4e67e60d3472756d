package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Linker for Programs executing via a "http:.*" URI.
 * 
 * @see com.welbenex.etp.transaction.link.ProgramManager
 */
public class ProgramHTTP extends Program {

	/**
	 * Marks the environment as initialized without further setup, since this linker never performs
	 * a link.
	 */
	protected boolean initializeTransactionEnvironment() {
		IPL = true;
		return true;
	}
	
	/**
	 * Not supported; always throws.
	 */
	@Override
	protected byte[] doLink(final CommArea commArea, final CommChannel commChannel, final boolean syncOnReturn) {
		// Any link through an "http:" URI fails here, after the linker has been created and
		// initialized.
		throw new TransactionException("HTTP Protocol Not Supported", TransactionException.INVREQ);
	}
}
