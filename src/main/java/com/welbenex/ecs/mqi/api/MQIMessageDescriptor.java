/*
 * Carries the descriptor of one message as plain fields whose getters and setters store values
 * unchanged. Several fields start with nonzero or blank defaults, so a new descriptor is not all
 * zeros, while the identifiers, names and put date and time start null until set. putTime has two
 * setters, setPutTime and etPutTime, that write the same field, and toString lists every field in
 * declaration order.
 */
package com.welbenex.ecs.mqi.api;

/**
 * Message descriptor (MQMD): the control information that travels with a message.
 */
public class MQIMessageDescriptor {
	/**
	 * Four characters, two letters then two trailing blanks.
	 */
	private String structureIdentifier = "MD  ";
	/**
	 * Starts at 1 and changes only through setStructureVersion; no other setter touches it.
	 */
	private int structureVersion = 1;
	/**
	 * report, feedback and characterSet start at 0, but several of the fields below do not.
	 */
	private int report;
	/**
	 * messageType, encoding and persistence start at 8, 273 and 2; their setters accept any int
	 * without checking it against a set of allowed values.
	 */
	private int messageType = 8;
	/**
	 * expiry, priority and originalLength all start at -1, so a reader cannot tell an untouched
	 * value from one explicitly set to -1.
	 */
	private int expiry = -1;
	private int feedback;
	private int encoding = 273;
	private int characterSet;
	/**
	 * Eight blanks by default, so an unset format is blank-filled rather than null.
	 */
	private String format = "        ";
	private int priority = -1;
	private int persistence = 2;
	/**
	 * The string identifiers, names, token and put date and time are left null until a setter
	 * runs, and nothing here pads or trims them.
	 */
	private String messageId;
	private String correlationId;
	/**
	 * backoutCount, putApplicationType, offset and messageFlags start at 0 and are stored without
	 * any range check, so negative values pass through.
	 */
	private int backoutCount;
	private String replyToQueueName;
	private String replyToQueueManagerName;
	private String userId;
	private String accountingToken;
	private String applicationIdData;
	private int putApplicationType;
	private String putApplicationName;
	private String putDate;
	private String putTime;
	private String applicationOriginData;
	private String groupId;
	/**
	 * A fresh descriptor reports sequence 1 even before any group fields are set.
	 */
	private int messageSequenceNumber = 1;
	private int offset;
	private int messageFlags;
	private int originalLength = -1;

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

	public int getReport() {
		return report;
	}

	public void setReport(int report) {
		this.report = report;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getExpiry() {
		return expiry;
	}

	public void setExpiry(int expiry) {
		this.expiry = expiry;
	}

	public int getFeedback() {
		return feedback;
	}

	public void setFeedback(int feedback) {
		this.feedback = feedback;
	}

	public int getEncoding() {
		return encoding;
	}

	public void setEncoding(int encoding) {
		this.encoding = encoding;
	}

	public int getCharacterSet() {
		return characterSet;
	}

	public void setCharacterSet(int characterSet) {
		this.characterSet = characterSet;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPersistence() {
		return persistence;
	}

	public void setPersistence(int persistence) {
		this.persistence = persistence;
	}

	public String getMessageId() {
		return messageId;
	}

	/**
	 * Stores the reference as given; null is accepted and later prints as null.
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public int getBackoutCount() {
		return backoutCount;
	}

	public void setBackoutCount(int backoutCount) {
		this.backoutCount = backoutCount;
	}

	public String getReplyToQueueName() {
		return replyToQueueName;
	}

	public void setReplyToQueueName(String replyToQueueName) {
		this.replyToQueueName = replyToQueueName;
	}

	public String getReplyToQueueManagerName() {
		return replyToQueueManagerName;
	}

	public void setReplyToQueueManagerName(String replyToQueueManagerName) {
		this.replyToQueueManagerName = replyToQueueManagerName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAccountingToken() {
		return accountingToken;
	}

	public void setAccountingToken(String accountingToken) {
		this.accountingToken = accountingToken;
	}

	public String getApplicationIdData() {
		return applicationIdData;
	}

	public void setApplicationIdData(String applicationIdData) {
		this.applicationIdData = applicationIdData;
	}

	public int getPutApplicationType() {
		return putApplicationType;
	}

	public void setPutApplicationType(int putApplicationType) {
		this.putApplicationType = putApplicationType;
	}

	public String getPutApplicationName() {
		return putApplicationName;
	}

	public void setPutApplicationName(String putApplicationName) {
		this.putApplicationName = putApplicationName;
	}

	public String getPutDate() {
		return putDate;
	}

	/**
	 * The date is kept as a String with no format check.
	 */
	public void setPutDate(String putDate) {
		this.putDate = putDate;
	}

	public String getPutTime() {
		return putTime;
	}

	/**
	 * setPutTime and etPutTime both write putTime, so the later call wins: setPutTime("A") then
	 * etPutTime("B") leaves getPutTime returning B.
	 */
	public void setPutTime(String putTime) {
		this.putTime = putTime;
	}

	public String getApplicationOriginData() {
		return applicationOriginData;
	}

	public void setApplicationOriginData(String applicationOriginData) {
		this.applicationOriginData = applicationOriginData;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public int getMessageSequenceNumber() {
		return messageSequenceNumber;
	}

	/**
	 * Accepts 0 or negative numbers; the default of 1 is only a starting value.
	 */
	public void setMessageSequenceNumber(int messageSequenceNumber) {
		this.messageSequenceNumber = messageSequenceNumber;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getMessageFlags() {
		return messageFlags;
	}

	public void setMessageFlags(int messageFlags) {
		this.messageFlags = messageFlags;
	}

	public int getOriginalLength() {
		return originalLength;
	}

	public void setOriginalLength(int originalLength) {
		this.originalLength = originalLength;
	}

	/** Sets the put time; the name is the one the MQ routines call. */
	public void etPutTime(String putTime) {
		// The same assignment as setPutTime, with no extra handling.
		this.putTime = putTime;
	}

	@Override
	public String toString() {
		// Lists all fields in declaration order; null strings appear as null, and the blank
		// defaults of format and the identifier print as spaces.
		return "MQIMessageDescriptor[" + "structureIdentifier=" + structureIdentifier + ", " + "structureVersion=" + structureVersion + ", " + "report=" + report + ", " + "messageType=" + messageType + ", " + "expiry=" + expiry + ", " + "feedback=" + feedback + ", " + "encoding=" + encoding + ", " + "characterSet=" + characterSet + ", " + "format=" + format + ", " + "priority=" + priority + ", " + "persistence=" + persistence + ", " + "messageId=" + messageId + ", " + "correlationId=" + correlationId + ", " + "backoutCount=" + backoutCount + ", " + "replyToQueueName=" + replyToQueueName + ", " + "replyToQueueManagerName=" + replyToQueueManagerName + ", " + "userId=" + userId + ", " + "accountingToken=" + accountingToken + ", " + "applicationIdData=" + applicationIdData + ", " + "putApplicationType=" + putApplicationType + ", " + "putApplicationName=" + putApplicationName + ", " + "putDate=" + putDate + ", " + "putTime=" + putTime + ", " + "applicationOriginData=" + applicationOriginData + ", " + "groupId=" + groupId + ", " + "messageSequenceNumber=" + messageSequenceNumber + ", " + "offset=" + offset + ", " + "messageFlags=" + messageFlags + ", " + "originalLength=" + originalLength + "]";
	}
}
