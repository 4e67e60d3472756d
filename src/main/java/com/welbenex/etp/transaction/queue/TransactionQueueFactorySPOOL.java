package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * Queues of the SPOOL protocol, spool files: "spool:&lt;name&gt;" gathers the lines that a task
 * writes and submits them to the batch platform's spool (setting spool.SPOOL.apiendpoint) when the
 * task ends.
 */
public class TransactionQueueFactorySPOOL extends TransactionQueueFactory {

	@Override
	public TransactionQueue obtainTransactionQueue(String spoolName, TransactionEnvironment env) {
		// Each call builds a new queue, so two calls with the same name gather their lines
		// separately.
		return new TransactionQueueSPOOL(spoolName, env);
	}
}
