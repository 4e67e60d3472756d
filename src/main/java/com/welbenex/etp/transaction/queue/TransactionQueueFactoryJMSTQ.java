package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * Queues of the JMSTQ protocol, a temporary JMS queue: "jmstq:&lt;name&gt;", connected with the
 * settings &lt;name&gt;.factory (or jms.default.factory), &lt;name&gt;.name and
 * &lt;name&gt;.password.
 */
public class TransactionQueueFactoryJMSTQ extends TransactionQueueFactory {

	@Override
	public TransactionQueue obtainTransactionQueue(String spoolName, TransactionEnvironment env) {
		// An anonymous subclass is built here, not TransactionQueueJMSTQ itself. It adds nothing
		// but its own serialVersionUID.
		return new TransactionQueueJMSTQ(spoolName.length() == 0 ? null : spoolName, env) {
			private static final long serialVersionUID = 1L;
		};
	}
}
