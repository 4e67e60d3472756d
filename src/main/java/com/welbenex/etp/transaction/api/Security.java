package com.welbenex.etp.transaction.api;

/**
 * The Security service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface Security extends TransactionService {

	void changePassword(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void querySecurity(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void signOff(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void signOn(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void verifyPassword(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void performSecurity(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
