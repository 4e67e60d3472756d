package com.welbenex.ecs.mqi.api;

/**
 * An object opened on a connection (queue or process): its handle, inquire and close.
 */
public interface MQIBaseEntity {
	int getQueueHandle();

	boolean mqInquire(int[] selectors, int[] intAttrs, byte[] charAttrs);

	boolean mqClose(int closeOptions);

	/**
	 * Outcome of the last call made on this object.
	 */
	MQIResponse getResponse();
}
