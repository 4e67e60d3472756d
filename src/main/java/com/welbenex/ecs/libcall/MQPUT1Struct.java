/*
 * Immutable result of the typed MQPUT1 calls: the descriptors that were passed in, plus the
 * completion code and reason, all set once in the constructor.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.mqi.api.MQIMessageDescriptor;
import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;
import com.welbenex.ecs.mqi.api.MQIPutMessageOptions;

public class MQPUT1Struct {

	public final MQIObjectDescriptor objectDescriptor;
	public final MQIMessageDescriptor messageDescriptor;
	public final MQIPutMessageOptions messageOptions;
	/**
	 * For example, a rejected object descriptor gives returnCode 2 and returnReason 2044.
	 */
	public final int returnCode;
	public final int returnReason;

	public MQPUT1Struct(MQIObjectDescriptor objectDescriptor, MQIMessageDescriptor messageDescriptor, MQIPutMessageOptions messageOptions, int returnCode, int returnReason) {
		this.objectDescriptor = objectDescriptor;
		this.messageDescriptor = messageDescriptor;
		this.messageOptions = messageOptions;
		this.returnCode = returnCode;
		this.returnReason = returnReason;
	}
}
