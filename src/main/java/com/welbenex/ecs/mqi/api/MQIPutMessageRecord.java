/*
 * Holds the message, correlation and group identifiers, the feedback and the accounting token of
 * one queue in a distribution-list put; MQIPutMessageOptions keeps an array of these records.
 */
package com.welbenex.ecs.mqi.api;

/**
 * Put-message record (MQPMR): the per-queue identifiers of a message put to a distribution list.
 */
public class MQIPutMessageRecord {
	private String messageId;
	private String correlationId;
	private String groupId;
	/**
	 * The only int field; it starts at 0, while the string fields start null.
	 */
	private int feedback;
	private String accountingToken;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public int getFeedback() {
		return feedback;
	}

	public void setFeedback(int feedback) {
		this.feedback = feedback;
	}

	public String getAccountingToken() {
		return accountingToken;
	}

	public void setAccountingToken(String accountingToken) {
		this.accountingToken = accountingToken;
	}


	@Override
	public String toString() {
		// Unset strings print as null; MQIPutMessageOptions.toString embeds this output for each
		// record.
		return "MQIPutMessageRecord[" + "messageId=" + messageId + ", " + "correlationId=" + correlationId + ", " + "groupId=" + groupId + ", " + "feedback=" + feedback + ", " + "accountingToken=" + accountingToken + "]";
	}
}
