package com.welbenex.etp.transaction.api;

/**
 * The Operator service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface Operator extends TransactionService {

	void writeOperator(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issueDfhwto(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void transactionMessage(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
