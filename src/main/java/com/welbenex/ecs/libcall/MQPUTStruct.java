/*
 * Holds a message descriptor, put-message options and two int return values in public final
 * fields, each assigned once by the constructor and read directly by callers.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.mqi.api.MQIMessageDescriptor;
import com.welbenex.ecs.mqi.api.MQIPutMessageOptions;

public class MQPUTStruct {
	public final MQIMessageDescriptor messageDescriptor;
	public final MQIPutMessageOptions messageOptions;
	public final int returnCode;
	public final int returnReason;
	public MQPUTStruct(MQIMessageDescriptor messageDescriptor, MQIPutMessageOptions messageOptions, int returnCode, int returnReason)
	{
		this.messageDescriptor=messageDescriptor;
		this.messageOptions=messageOptions;
		this.returnCode=returnCode;
		this.returnReason=returnReason;
	}
}
