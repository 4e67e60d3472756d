package com.welbenex.etp.transaction.api;

/**
 * The TraceControl service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface TraceControl extends TransactionService {

	void enterTracenum(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void monitor(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void trace(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void enter(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void enterInternal(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
