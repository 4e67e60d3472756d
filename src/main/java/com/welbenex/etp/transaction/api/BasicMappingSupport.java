package com.welbenex.etp.transaction.api;

/**
 * The BasicMappingSupport service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface BasicMappingSupport extends TransactionService {

	void receivePartn(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void receiveInto(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void receiveSet(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void receiveMap(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void sendPartnSet(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void sendMap(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void sendText(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void sendControl(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void sendPage(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void purgeMessage(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void route(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
