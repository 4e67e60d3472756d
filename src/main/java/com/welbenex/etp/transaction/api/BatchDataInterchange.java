package com.welbenex.etp.transaction.api;

/**
 * The BatchDataInterchange service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface BatchDataInterchange extends TransactionService {

	/** The destination id the BDI commands work on. */
	String getDestinationId();

	void abort(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void add(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void end(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void erase(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void note(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void query(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void receive(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void replace(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void send(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void wait(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
