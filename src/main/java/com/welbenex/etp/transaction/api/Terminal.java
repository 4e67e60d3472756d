package com.welbenex.etp.transaction.api;

/**
 * The Terminal service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface Terminal extends TransactionService {

	void inquireTerminal(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void setTerminal(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void inquireNetname(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void setNetname(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void discardTerminal(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
