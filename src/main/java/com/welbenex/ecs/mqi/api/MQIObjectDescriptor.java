/*
 * Holds one object descriptor: the name and type of what is opened, then the resolved names,
 * per-queue records and success counts that an open fills in. Plain getters and setters store
 * values as given. The two arrays are kept by reference, and toString prints them element by
 * element.
 */
package com.welbenex.ecs.mqi.api;

/**
 * Object descriptor (MQOD): the queue (or distribution list) to open and what the open resolved.
 */
public class MQIObjectDescriptor {
	/**
	 * Four characters, two letters then two trailing blanks; unlike the get and put options, this
	 * class has no structure version field.
	 */
	private String structureIdentifier = "OD  ";
	/**
	 * Starts at 1, while every other int field here starts at 0.
	 */
	private int objectType = 1;
	private String objectName;
	private String queueManagerName;
	private String dynamicQueueName;
	private String alternateUserId;
	/**
	 * Set independently of the openParameters and responseRecords arrays; nothing here keeps this
	 * count equal to their lengths, so a count of 2 beside a three-element array is stored as it
	 * is.
	 */
	private int numberOfObjectRecords;
	private String resolvedQueueName;
	private String resolvedQueueManagerName;
	/**
	 * Null until set; the setter keeps the caller's array itself, so later changes to its elements
	 * show through this descriptor.
	 */
	private MQIOpenParameters[] openParameters;
	/**
	 * Holds the MQIResponse entries as handed in; this class never sizes the array or compares it
	 * with openParameters.
	 */
	private MQIResponse[] responseRecords;
	/**
	 * The three outcome counts start at 0 and are plain ints with no link to the arrays;
	 * nubmerOfQueuesFailedToOpen keeps that spelling in its getter and setter too.
	 */
	private int numberOfLocalQueuesOpenedSuccessfully;
	private int numberOfRemoteQueuesOpenedSuccessfully;
	private int nubmerOfQueuesFailedToOpen;

	public String getStructureIdentifier() {
		return structureIdentifier;
	}

	public void setStructureIdentifier(String structureIdentifier) {
		this.structureIdentifier = structureIdentifier;
	}

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getQueueManagerName() {
		return queueManagerName;
	}

	public void setQueueManagerName(String queueManagerName) {
		this.queueManagerName = queueManagerName;
	}

	public String getDynamicQueueName() {
		return dynamicQueueName;
	}

	public void setDynamicQueueName(String dynamicQueueName) {
		this.dynamicQueueName = dynamicQueueName;
	}

	public String getAlternateUserId() {
		return alternateUserId;
	}

	public void setAlternateUserId(String alternateUserId) {
		this.alternateUserId = alternateUserId;
	}

	public int getNumberOfObjectRecords() {
		return numberOfObjectRecords;
	}

	public void setNumberOfObjectRecords(int numberOfObjectRecords) {
		this.numberOfObjectRecords = numberOfObjectRecords;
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

	public MQIOpenParameters[] getOpenParameters() {
		return openParameters;
	}

	public void setOpenParameters(MQIOpenParameters[] openParameters) {
		this.openParameters = openParameters;
	}

	public MQIResponse[] getResponseRecords() {
		return responseRecords;
	}

	public void setResponseRecords(MQIResponse[] responseRecords) {
		this.responseRecords = responseRecords;
	}

	public int getNumberOfLocalQueuesOpenedSuccessfully() {
		return numberOfLocalQueuesOpenedSuccessfully;
	}

	public void setNumberOfLocalQueuesOpenedSuccessfully(int numberOfLocalQueuesOpenedSuccessfully) {
		this.numberOfLocalQueuesOpenedSuccessfully = numberOfLocalQueuesOpenedSuccessfully;
	}

	public int getNumberOfRemoteQueuesOpenedSuccessfully() {
		return numberOfRemoteQueuesOpenedSuccessfully;
	}

	public void setNumberOfRemoteQueuesOpenedSuccessfully(int numberOfRemoteQueuesOpenedSuccessfully) {
		this.numberOfRemoteQueuesOpenedSuccessfully = numberOfRemoteQueuesOpenedSuccessfully;
	}

	public int getNubmerOfQueuesFailedToOpen() {
		return nubmerOfQueuesFailedToOpen;
	}

	public void setNubmerOfQueuesFailedToOpen(int nubmerOfQueuesFailedToOpen) {
		this.nubmerOfQueuesFailedToOpen = nubmerOfQueuesFailedToOpen;
	}


	@Override
	public String toString() {
		// Arrays.toString prints null for a null array and calls toString on each element, so each
		// open parameter and response shows its own fields inline.
		return "MQIObjectDescriptor[" + "structureIdentifier=" + structureIdentifier + ", " + "objectType=" + objectType + ", " + "objectName=" + objectName + ", " + "queueManagerName=" + queueManagerName + ", " + "dynamicQueueName=" + dynamicQueueName + ", " + "alternateUserId=" + alternateUserId + ", " + "numberOfObjectRecords=" + numberOfObjectRecords + ", " + "resolvedQueueName=" + resolvedQueueName + ", " + "resolvedQueueManagerName=" + resolvedQueueManagerName + ", " + "openParameters=" + java.util.Arrays.toString(openParameters) + ", " + "responseRecords=" + java.util.Arrays.toString(responseRecords) + ", " + "numberOfLocalQueuesOpenedSuccessfully=" + numberOfLocalQueuesOpenedSuccessfully + ", " + "numberOfRemoteQueuesOpenedSuccessfully=" + numberOfRemoteQueuesOpenedSuccessfully + ", " + "nubmerOfQueuesFailedToOpen=" + nubmerOfQueuesFailedToOpen + "]";
	}
}
