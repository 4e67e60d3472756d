/*
 * Three mqPut overloads put a message to an opened object from a byte array, taken alone, with a
 * length, or with an offset and length, and report the outcome as a boolean.
 */
package com.welbenex.ecs.mqi.api;

/**
 * An opened object messages can be put to.
 */
public interface MQIWriteableEntity extends MQIBaseEntity {
	boolean mqPut(MQIMessageDescriptor md, MQIPutMessageOptions pmo, byte[] data);

	boolean mqPut(MQIMessageDescriptor md, MQIPutMessageOptions pmo, byte[] data, int bufferLength);

	boolean mqPut(MQIMessageDescriptor md, MQIPutMessageOptions pmo, byte[] data, int bufferOffset, int bufferLength);
}
