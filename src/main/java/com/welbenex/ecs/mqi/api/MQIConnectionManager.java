package com.welbenex.ecs.mqi.api;

/**
 * Creates connections to queue managers and finds them again by connection handle.
 */
public interface MQIConnectionManager {
	/** Connects through an existing provider connection object. */
	MQIConnection mqConnect(Object connectionParameter);

	MQIConnection mqConnect(String queueManagerName, MQIConnectOptions connectOptions);

	/**
	 * Finds a connection made earlier by its connection handle.
	 */
	MQIConnection getExistingConnection(int handle);

	MQIResponse getResponse();
}
