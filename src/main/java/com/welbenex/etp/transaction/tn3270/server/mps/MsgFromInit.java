package com.welbenex.etp.transaction.tn3270.server.mps;

/**
 * The start of the init transaction (setting InitTransaction), run once when the server starts.
 */
public class MsgFromInit {

	private final String transaction;

	public MsgFromInit(String transaction) {
		// The name is kept as given, with no trimming and no case change.
		this.transaction = transaction;
	}

	public String getTransaction() {
		return transaction;
	}
}
