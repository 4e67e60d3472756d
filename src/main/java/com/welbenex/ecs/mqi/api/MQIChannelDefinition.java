/*
 * Carries the settings of one client channel as independent mutable fields, set and read through
 * plain accessors with no checks, so an unset string reads null and an unset number reads 0.
 * Nothing here connects; the object is passed on inside connect options, whose toString includes
 * this one's.
 */
package com.welbenex.ecs.mqi.api;

/**
 * Client channel definition (MQCD) used to connect to a queue manager.
 */
public class MQIChannelDefinition {
	private String channelName;
	/**
	 * Any int is accepted and stored as given; it is 0 until set.
	 */
	private int channelType;
	private String channelDescription;
	private String queueManagerName;
	/**
	 * No range is enforced, so a setter call with 0 or a negative value is kept as is.
	 */
	private int batchSize;
	private String securityExit;
	private String sendExit;
	private String receiveExit;
	private String mcaUserIdentifier;
	/**
	 * Only toString hides this value; the getter returns it unchanged.
	 */
	private String password;

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public int getChannelType() {
		return channelType;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}

	public String getChannelDescription() {
		return channelDescription;
	}

	public void setChannelDescription(String channelDescription) {
		this.channelDescription = channelDescription;
	}

	public String getQueueManagerName() {
		return queueManagerName;
	}

	public void setQueueManagerName(String queueManagerName) {
		this.queueManagerName = queueManagerName;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public String getSecurityExit() {
		return securityExit;
	}

	public void setSecurityExit(String securityExit) {
		this.securityExit = securityExit;
	}

	public String getSendExit() {
		return sendExit;
	}

	public void setSendExit(String sendExit) {
		this.sendExit = sendExit;
	}

	public String getReceiveExit() {
		return receiveExit;
	}

	public void setReceiveExit(String receiveExit) {
		this.receiveExit = receiveExit;
	}

	public String getMcaUserIdentifier() {
		return mcaUserIdentifier;
	}

	public void setMcaUserIdentifier(String mcaUserIdentifier) {
		this.mcaUserIdentifier = mcaUserIdentifier;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}


	@Override
	public String toString() {
		// Each field is joined by string concatenation, so a null string shows as "null". The
		// password alone is replaced by "****" when set and shows as null when not, so the output
		// never carries it.
		return "MQIChannelDefinition[" + "channelName=" + channelName + ", " + "channelType=" + channelType + ", " + "channelDescription=" + channelDescription + ", " + "queueManagerName=" + queueManagerName + ", " + "batchSize=" + batchSize + ", " + "securityExit=" + securityExit + ", " + "sendExit=" + sendExit + ", " + "receiveExit=" + receiveExit + ", " + "mcaUserIdentifier=" + mcaUserIdentifier + ", " + "password=" + (password == null ? null : "****") + "]";
	}
}
