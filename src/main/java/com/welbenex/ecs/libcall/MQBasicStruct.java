/*
 * Immutable holder pairing a connection handle with the completion and reason codes of one MQ
 * call.
 */
package com.welbenex.ecs.libcall;

public class MQBasicStruct {
    public final int handle;
    public final int completionCode;
    public final int reasonCode;

    public MQBasicStruct(int handle, int completionCode, int reasonCode) {
        this.handle = handle;
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
    }
}
