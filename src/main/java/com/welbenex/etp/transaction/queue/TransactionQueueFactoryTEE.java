package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * Queues of the TEE protocol, a fan-out: "tee:A,B" writes each item to the queues of the settings
 * queue.A and queue.B.
 */
public class TransactionQueueFactoryTEE extends TransactionQueueFactory {

	@Override
	public TransactionQueue obtainTransactionQueue(String spoolName, TransactionEnvironment env) {
		// Each call builds a new fan-out queue from the name; nothing is kept between calls.
		return new TransactionQueueTEE(spoolName, env);
	}
}
