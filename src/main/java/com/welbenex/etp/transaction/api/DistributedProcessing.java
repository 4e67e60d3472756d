/*
 * Declares thirty-one distributed-processing commands that an implementation of this
 * TransactionService carries out. Every method returns void, so an implementation can hand an
 * outcome back to the calling program only through the environment, the parameter array or a
 * thrown exception. The interface fixes no order of calls; any such order is left to the
 * implementation.
 */
package com.welbenex.etp.transaction.api;

/**
 * The DistributedProcessing service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface DistributedProcessing extends TransactionService {

	void allocate(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void buildAttach(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void connectProcess(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void converse(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void extractAttach(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void extractAttributes(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void extractLogonMsg(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void extractProcess(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void extractTCT(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void free(TransactionEnvironment env, TransactionTags tags, Object[] params);

	/**
	 * The issue commands are separate abstract methods with one shared signature, so adding
	 * another here forces every implementing class to provide it too.
	 */
	void issueAbend(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issueConfirmation(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issueCopy(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issueDisconnect(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issueEndFile(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issueEndOutput(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issueEods(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issueEraseAup(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issueError(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issueLoad(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issuePass(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issuePrepare(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issuePrint(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issueReset(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void issueSignal(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void point(TransactionEnvironment env, TransactionTags tags, Object[] params);

	/**
	 * receive and send match BatchDataInterchange's receive and send in name and signature, so a
	 * class implementing both interfaces has one receive and one send serving both, and cannot
	 * tell from the method which interface the caller used.
	 */
	void receive(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void send(TransactionEnvironment env, TransactionTags tags, Object[] params);

	/**
	 * The three wait forms are distinct methods, so the caller picks one by name before the call.
	 */
	void waitSignal(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void waitTerminal(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void waitConvid(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
