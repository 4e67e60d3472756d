package com.welbenex.etp.transaction.api;

/**
 * The Program service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface Program extends TransactionService {

	void inquireProgram(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void setProgram(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void discardProgram(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
