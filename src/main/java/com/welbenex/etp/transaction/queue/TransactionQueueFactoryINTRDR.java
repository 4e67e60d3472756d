package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * Queues of the INTRDR protocol, the internal reader: "intrdr:&lt;submit URL&gt;" gathers the job
 * decks that a task writes and submits them to the batch platform when the task ends (without a
 * URL, the queue's own default).
 */
public class TransactionQueueFactoryINTRDR extends TransactionQueueFactory {

	@Override
	public TransactionQueue obtainTransactionQueue(String spoolName, TransactionEnvironment env) {
		// An empty name becomes null, which the queue takes as having no URL. A new queue is built
		// on every call.
		return new TransactionQueueINTRDR(spoolName.length() == 0 ? null : spoolName, env);
	}
}
