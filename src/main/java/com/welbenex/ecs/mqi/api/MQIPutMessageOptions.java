/*
 * Holds the put-message options: the option and context settings passed in, then the destination
 * counts, resolved names and per-queue records and responses of a distribution-list put. Getters
 * and setters store values as given, and the three arrays by reference. resolvedQueueName has two
 * setters, setResolvedQueueName and sgetResolvedQueueName, that write the same field.
 */
package com.welbenex.ecs.mqi.api;

/**
 * Put-message options (MQPMO): how a message is put, with the per-queue records of a distribution list.
 */
public class MQIPutMessageOptions {
	/**
	 * Four characters, three letters then a trailing blank, like the get options.
	 */
	private String structureIdentifier = "PMO ";
	private int structureVersion = 1;
	private int options;
	private int context;
	/**
	 * The three destination counts start at 0 and are independent ints; nothing here checks that
	 * they add up to the number of records.
	 */
	private int knownDestCount;
	private int unknownDestCount;
	private int invalidDestCount;
	private String resolvedQueueName;
	private String resolvedQueueManagerName;
	/**
	 * recordFields and numberOfMessagesPresent are stored unchanged, and neither is checked
	 * against the length of putMessageRecords.
	 */
	private int recordFields;
	private int numberOfMessagesPresent;
	private MQIPutMessageRecord[] putMessageRecords;
	/**
	 * responseRecords and responses are two separate fields: setting one leaves the other
	 * untouched, and toString prints both.
	 */
	private MQIResponse[] responseRecords;
	private MQIResponse[] responses;

	public String getStructureIdentifier() {
		return structureIdentifier;
	}

	public void setStructureIdentifier(String structureIdentifier) {
		this.structureIdentifier = structureIdentifier;
	}

	public int getStructureVersion() {
		return structureVersion;
	}

	public void setStructureVersion(int structureVersion) {
		this.structureVersion = structureVersion;
	}

	public int getOptions() {
		return options;
	}

	public void setOptions(int options) {
		this.options = options;
	}

	public int getContext() {
		return context;
	}

	public void setContext(int context) {
		this.context = context;
	}

	public int getKnownDestCount() {
		return knownDestCount;
	}

	public void setKnownDestCount(int knownDestCount) {
		this.knownDestCount = knownDestCount;
	}

	public int getUnknownDestCount() {
		return unknownDestCount;
	}

	public void setUnknownDestCount(int unknownDestCount) {
		this.unknownDestCount = unknownDestCount;
	}

	public int getInvalidDestCount() {
		return invalidDestCount;
	}

	public void setInvalidDestCount(int invalidDestCount) {
		this.invalidDestCount = invalidDestCount;
	}

	public String getResolvedQueueName() {
		return resolvedQueueName;
	}

	public void setResolvedQueueName(String resolvedQueueName) {
		this.resolvedQueueName = resolvedQueueName;
	}

	public String getResolvedQueueManagerName() {
		return resolvedQueueManagerName;
	}

	public void setResolvedQueueManagerName(String resolvedQueueManagerName) {
		this.resolvedQueueManagerName = resolvedQueueManagerName;
	}

	public int getRecordFields() {
		return recordFields;
	}

	public void setRecordFields(int recordFields) {
		this.recordFields = recordFields;
	}

	public int getNumberOfMessagesPresent() {
		return numberOfMessagesPresent;
	}

	public void setNumberOfMessagesPresent(int numberOfMessagesPresent) {
		this.numberOfMessagesPresent = numberOfMessagesPresent;
	}

	public MQIPutMessageRecord[] getPutMessageRecords() {
		return putMessageRecords;
	}

	public void setPutMessageRecords(MQIPutMessageRecord[] putMessageRecords) {
		this.putMessageRecords = putMessageRecords;
	}

	public MQIResponse[] getResponseRecords() {
		return responseRecords;
	}

	public void setResponseRecords(MQIResponse[] responseRecords) {
		this.responseRecords = responseRecords;
	}

	public MQIResponse[] getResponses() {
		return responses;
	}

	/**
	 * Stores the array reference itself, so the caller and this object share its elements.
	 */
	public void setResponses(MQIResponse[] responses) {
		this.responses = responses;
	}

	/** Sets the resolved queue name; the name is the one the MQ routines call. */
	public void sgetResolvedQueueName(String resolvedQueueName) {
		// The same assignment as setResolvedQueueName, so the later call decides the value:
		// setResolvedQueueName("Q1") then this call with "Q2" leaves Q2.
		this.resolvedQueueName = resolvedQueueName;
	}

	@Override
	public String toString() {
		// Prints each array through Arrays.toString, giving null for an unset array and each
		// element's own toString for its contents.
		return "MQIPutMessageOptions[" + "structureIdentifier=" + structureIdentifier + ", " + "structureVersion=" + structureVersion + ", " + "options=" + options + ", " + "context=" + context + ", " + "knownDestCount=" + knownDestCount + ", " + "unknownDestCount=" + unknownDestCount + ", " + "invalidDestCount=" + invalidDestCount + ", " + "resolvedQueueName=" + resolvedQueueName + ", " + "resolvedQueueManagerName=" + resolvedQueueManagerName + ", " + "recordFields=" + recordFields + ", " + "numberOfMessagesPresent=" + numberOfMessagesPresent + ", " + "putMessageRecords=" + java.util.Arrays.toString(putMessageRecords) + ", " + "responseRecords=" + java.util.Arrays.toString(responseRecords) + ", " + "responses=" + java.util.Arrays.toString(responses) + "]";
	}
}
