package com.welbenex.etp.transaction.api;

/**
 * The Mail service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface Mail extends TransactionService {

	void sendMail(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void startBrowse(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void endBrowse(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void receiveMail(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
