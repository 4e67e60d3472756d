package com.welbenex.ecs.mqi.api;

/**
 * An opened queue: messages can be got from and put to it, and its attributes set.
 * mqGet returns the length of the message data.
 */
public interface MQIReadableEntity extends MQIWriteableEntity {
	/**
	 * Each overload returns the length of the message data; the later overloads add a buffer
	 * length and then an offset into data.
	 */
	int mqGet(MQIMessageDescriptor md, MQIGetMessageOptions gmo, byte[] data);

	int mqGet(MQIMessageDescriptor md, MQIGetMessageOptions gmo, byte[] data, int bufferLength);

	int mqGet(MQIMessageDescriptor md, MQIGetMessageOptions gmo, byte[] data, int bufferOffset, int bufferLength);

	boolean mqSet(int[] selectors, int[] intAttrs, byte[] charAttrs);

	/** @return true when the last message got was a text message */
	boolean isLastMqGetMessageTextType();
}
