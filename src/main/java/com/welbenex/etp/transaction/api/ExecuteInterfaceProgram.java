package com.welbenex.etp.transaction.api;

/**
 * The ExecuteInterfaceProgram service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface ExecuteInterfaceProgram extends TransactionService {

	void abend(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void address(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void addressSet(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void assign(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void handleAbend(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void handleAid(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void handleCondition(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void ignoreCondition(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void popHandle(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void pushHandle(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
