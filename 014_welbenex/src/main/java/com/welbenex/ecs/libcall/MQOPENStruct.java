package com.welbenex.ecs.libcall;

import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;

/**
 * <p>
 * This class represents the structure returned from the javacall abstraction of MQOPEN.
 * <p>
 */
public class MQOPENStruct {
	/**
	 * Immutable result of a typed MQOPEN call. queueHandle is -1 whenever the open failed, and
	 * objectDescriptor is the one passed in, possibly null.
	 */
	public final int returnCode;
	public final int returnReason;
	public final int queueHandle;
	public final MQIObjectDescriptor objectDescriptor;

	public MQOPENStruct(MQIObjectDescriptor objectDescriptor, int returnCode, int returnReason, int queueHandle) {
		this.objectDescriptor = objectDescriptor;
		this.queueHandle = queueHandle;
		this.returnCode = returnCode;
		this.returnReason = returnReason;
	}
}
