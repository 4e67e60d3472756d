package com.welbenex.etp.transaction.api;

/**
 * The Transaction service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface Transaction extends TransactionService {

	void inquireTransaction(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void setTransaction(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void discardTransaction(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
