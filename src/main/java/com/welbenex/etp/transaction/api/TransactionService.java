package com.welbenex.etp.transaction.api;

import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * A service of the transaction environment. The environment initializes it when it first hands it
 * out and then drives it through the unit of work: prepare, commit or rollback, abort, and end or
 * abend when the task finishes.
 */
public interface TransactionService {

	void initialize(TransactionEnvironment env);

	void service(TransactionEnvironment env, TransactionTags tags, Object[] params);

	/**
	 * prepare, abort, commit and rollback declare TransactionException. end and abend declare
	 * none, so a step at task end cannot report failure through a checked exception.
	 */
	void prepare() throws TransactionException;

	void abort() throws TransactionException;

	void commit() throws TransactionException;

	void rollback() throws TransactionException;

	void end();

	void abend();

	/**
	 * Write the service's state to the transaction dump.
	 */
	void dump(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
