package com.welbenex.etp.transaction.api;

/**
 * The SystemManagement service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface SystemManagement extends TransactionService {

	void inquireSystem(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void setSystem(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
