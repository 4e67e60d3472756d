/*
 * Holds the queue name and queue manager name of one entry; MQIObjectDescriptor keeps an array of
 * these, and its toString prints each entry through the toString here.
 */
package com.welbenex.ecs.mqi.api;

/**
 * Object record (MQOR): one queue of a distribution list.
 */
public class MQIOpenParameters {
	private String queueName;
	private String queueManagerName;

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getQueueManagerName() {
		return queueManagerName;
	}

	public void setQueueManagerName(String queueManagerName) {
		this.queueManagerName = queueManagerName;
	}


	@Override
	public String toString() {
		return "MQIOpenParameters[" + "queueName=" + queueName + ", " + "queueManagerName=" + queueManagerName + "]";
	}
}
