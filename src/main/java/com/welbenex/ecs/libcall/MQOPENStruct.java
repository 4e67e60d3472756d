/*
 * Immutable result of an open call, carrying the descriptor (null from explicit opens), connection
 * handle, completion code, reason, and queue handle (-1 when nothing was opened).
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;

public class MQOPENStruct {

    public final MQIObjectDescriptor objectDescriptor;
    public final int connectionHandle;
    public final int queueHandle;
    public final int returnCode;
    public final int returnReason;

    public MQOPENStruct(MQIObjectDescriptor objectDescriptor, int connectionHandle, int returnCode, int returnReason,
            int queueHandle) {
        this.objectDescriptor = objectDescriptor;
        this.connectionHandle = connectionHandle;
        this.queueHandle = queueHandle;
        this.returnCode = returnCode;
        this.returnReason = returnReason;
    }
}
