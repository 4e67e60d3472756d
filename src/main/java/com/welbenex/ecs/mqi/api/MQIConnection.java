package com.welbenex.ecs.mqi.api;

import jakarta.jms.JMSException;
import jakarta.jms.Session;

/**
 * A connection to a queue manager: open objects (mqOpen with a descriptor and options gives the
 * opened object; with a message it is an MQPUT1), units of work and disconnect.
 */
public interface MQIConnection {
	int getConnectionHandle();

	/**
	 * Returns the opened object, which getOpenedQueue can find again by its handle.
	 */
	MQIBaseEntity mqOpen(MQIObjectDescriptor objectDescriptor, int options);

	boolean mqOpen(MQIObjectDescriptor objectDescriptor, MQIMessageDescriptor md, MQIPutMessageOptions pmo, byte[] data);

	boolean mqOpen(MQIObjectDescriptor objectDescriptor, MQIMessageDescriptor md, MQIPutMessageOptions pmo, byte[] data, int length);

	boolean mqOpen(MQIObjectDescriptor objectDescriptor, MQIMessageDescriptor md, MQIPutMessageOptions pmo, byte[] data, int offset, int length);

	/**
	 * Looks up an object opened earlier on this connection.
	 */
	MQIBaseEntity getOpenedQueue(int objectHandle);

	boolean mqBegin(int options);

	boolean mqCommit();

	boolean mqBack();

	boolean mqDisconnect();

	/**
	 * Outcome of the last call made on this connection.
	 */
	MQIResponse getResponse();

	Session createSession(boolean transacted) throws JMSException;
}
