package com.welbenex.etp.transaction.api;

/**
 * The WriteMessage service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface WriteMessage extends TransactionService {

	void writeMessage(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
