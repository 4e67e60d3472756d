/*
 * Holds the get-message options as plain fields, each with a getter and setter that store and
 * return the value unchanged, with no check on range or length. A caller fills one before a get
 * call and can read it back afterwards, and toString prints every field for logging.
 */
package com.welbenex.ecs.mqi.api;

/**
 * Get-message options (MQGMO): how a message is taken from a queue.
 */
public class MQIGetMessageOptions {
	/**
	 * Four characters, the last a blank; the setter does not check the length of a replacement.
	 */
	private String structureIdentifier = "GMO ";
	private int structureVersion = 1;
	private int options;
	private int waitInterval;
	private int signal1;
	private int signal2;
	private String resolvedQueueName;
	/**
	 * Starts at 3 rather than 0, so a fresh object carries a nonzero match setting until
	 * setMatchOptions replaces it.
	 */
	private int matchOptions = 3;
	/**
	 * The four status and reserved fields start as a single blank, not null, so toString shows a
	 * blank after the equals sign rather than the word null.
	 */
	private String groupStatus = " ";
	private String segmentStatus = " ";
	private String segmentation = " ";
	private String reserved1 = " ";
	/**
	 * Left null until set, and toString then prints the text null.
	 */
	private String messageToken;
	/**
	 * Starts at -1, while options, waitInterval and both signals start at 0.
	 */
	private int messageLength = -1;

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

	public int getWaitInterval() {
		return waitInterval;
	}

	public void setWaitInterval(int waitInterval) {
		this.waitInterval = waitInterval;
	}

	public int getSignal1() {
		return signal1;
	}

	public void setSignal1(int signal1) {
		this.signal1 = signal1;
	}

	public int getSignal2() {
		return signal2;
	}

	public void setSignal2(int signal2) {
		this.signal2 = signal2;
	}

	public String getResolvedQueueName() {
		return resolvedQueueName;
	}

	public void setResolvedQueueName(String resolvedQueueName) {
		this.resolvedQueueName = resolvedQueueName;
	}

	public int getMatchOptions() {
		return matchOptions;
	}

	public void setMatchOptions(int matchOptions) {
		this.matchOptions = matchOptions;
	}

	public String getGroupStatus() {
		return groupStatus;
	}

	public void setGroupStatus(String groupStatus) {
		this.groupStatus = groupStatus;
	}

	public String getSegmentStatus() {
		return segmentStatus;
	}

	public void setSegmentStatus(String segmentStatus) {
		this.segmentStatus = segmentStatus;
	}

	public String getSegmentation() {
		return segmentation;
	}

	public void setSegmentation(String segmentation) {
		this.segmentation = segmentation;
	}

	public String getReserved1() {
		return reserved1;
	}

	public void setReserved1(String reserved1) {
		this.reserved1 = reserved1;
	}

	public String getMessageToken() {
		return messageToken;
	}

	public void setMessageToken(String messageToken) {
		this.messageToken = messageToken;
	}

	public int getMessageLength() {
		return messageLength;
	}

	public void setMessageLength(int messageLength) {
		this.messageLength = messageLength;
	}


	@Override
	public String toString() {
		// Concatenates field by field: null strings come out as null and the blank-padded ones
		// keep their blanks, so the identifier prints with its trailing space.
		return "MQIGetMessageOptions[" + "structureIdentifier=" + structureIdentifier + ", " + "structureVersion=" + structureVersion + ", " + "options=" + options + ", " + "waitInterval=" + waitInterval + ", " + "signal1=" + signal1 + ", " + "signal2=" + signal2 + ", " + "resolvedQueueName=" + resolvedQueueName + ", " + "matchOptions=" + matchOptions + ", " + "groupStatus=" + groupStatus + ", " + "segmentStatus=" + segmentStatus + ", " + "segmentation=" + segmentation + ", " + "reserved1=" + reserved1 + ", " + "messageToken=" + messageToken + ", " + "messageLength=" + messageLength + "]";
	}
}
