package com.welbenex.etp.transaction.api;

/**
 * The Exit service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface Exit extends TransactionService {

	void enableProgram(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void disableProgram(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void extractExit(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void inquireExitProgram(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
