/*
 * Signals DD-related JCL errors; each constructor passes its message, cause and suppression or
 * stack-trace flags straight to JCLException.
 */
package com.welbenex.jcl.exception;

/**
 *
 * JCL exception raised for DD errors
 */
public class DDException extends JCLException {
    private static final long serialVersionUID = -8800259309812314922L;
	public DDException() { }
    public DDException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public DDException(String message, Throwable cause) {
        super(message, cause);
    }

    public DDException(String message) {
        super(message);
    }


    public DDException(Throwable cause) {
        super(cause);
    }

}
