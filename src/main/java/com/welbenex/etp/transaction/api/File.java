package com.welbenex.etp.transaction.api;

/**
 * The File service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface File extends TransactionService {

	void setFile(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void inquireFile(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void discardFile(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
