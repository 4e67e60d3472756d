package com.welbenex.etp.transaction.api;

/**
 * A service reached through a protocol ("protocol:reference", e.g. "textfile:/tmp/t.log"). The
 * environment sets the reference (the text after the colon) before it initializes the handler.
 */
public interface ProtocolHandler extends TransactionService {

	/**
	 * For "textfile:/tmp/t.log" this receives "/tmp/t.log". The call comes before initialization,
	 * so the handler can rely on the reference while it initializes.
	 */
	void setReference(String reference);
}
