package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * Queues of the MAIL protocol, a mailbox: "mail:/folder=INBOX/host=...": items written are sent,
 * items read are the messages of the folder (options in TransactionQueueMAIL).
 */
public class TransactionQueueFactoryMAIL extends TransactionQueueFactory {

	@Override
	public TransactionQueue obtainTransactionQueue(String spoolName, TransactionEnvironment env) {
		// Unlike the other protocols, the name is passed unchanged, so an empty name stays "".
		return new TransactionQueueMAIL(spoolName, env);
	}
}
