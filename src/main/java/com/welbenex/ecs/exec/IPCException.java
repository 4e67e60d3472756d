package com.welbenex.ecs.exec;

import com.welbenex.ecs.exception.EcAll;

/**
 * A failed CALL (program not found, not loadable, out of memory): the message, and the
 * exception that caused it, if any.
 */
public class IPCException extends EcAll {
    private static final long serialVersionUID = 1L;
    private final Throwable ipcException;

    public IPCException(String message) {
        super(message);
        ipcException = null;
    }

    public IPCException(Throwable cause, String message) {
        super(message);
        ipcException = cause;
        // When a cause is given, getCause returns the same throwable as getIPCException.
        if (cause != null)
            initCause(cause);
    }

    /** The exception that made the call fail, or null. */
    public Throwable getIPCException() {
        return ipcException;
    }
}
