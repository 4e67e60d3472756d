package com.welbenex.etp.transaction.api;

/**
 * The BuiltInFunction service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface BuiltInFunction extends TransactionService {

	void deedit(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
