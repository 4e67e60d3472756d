/*
 * Holds the outcome of a typed MQGET: codes, requested buffer length, decoded text or raw bytes,
 * data length, and the descriptor and options used. The fields are final, but the array and
 * objects they reference stay mutable.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.mqi.api.MQIGetMessageOptions;
import com.welbenex.ecs.mqi.api.MQIMessageDescriptor;

public class MQGetStruct {

    public final int completionCode;
    public final int reasonCode;
    public final int bufferLength;
    public final String  message;
    public final byte[]  messageBytes;
    public final int actualMessageLength;
    public final MQIMessageDescriptor messageDescriptor;
    public final MQIGetMessageOptions messageOptions;

    public MQGetStruct(int completionCode, int reasonCode, int bufferLength, String message, byte[] messageBytes, int actualMessageLength, MQIMessageDescriptor messageDescriptor, MQIGetMessageOptions messageOptions) {
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
        this.bufferLength = bufferLength;
        this.message = message;
        this.messageBytes = messageBytes;
        this.actualMessageLength = actualMessageLength;
        this.messageDescriptor = messageDescriptor;
        this.messageOptions = messageOptions;
    }
    /**
     * Failure form: both lengths are 0 and every reference field is null, so callers must check
     * the codes before using message data.
     */
    public MQGetStruct(int completionCode, int reasonCode) {
        this(completionCode, reasonCode, 0, null, null, 0, null, null);
    }
}
