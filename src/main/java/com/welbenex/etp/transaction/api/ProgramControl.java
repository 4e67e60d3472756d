package com.welbenex.etp.transaction.api;

/**
 * The ProgramControl service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface ProgramControl extends TransactionService {

	void link(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void load(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void release(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void returnControl(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void xctl(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
