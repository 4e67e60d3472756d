package com.welbenex.jcl.exception;

/**
 * Base of the JCL errors. Unchecked: DDCardHandler throws DDException from methods that declare
 * no throws clause.
 */
public class JCLException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JCLException() { }

    /**
     * Passing false for enableSuppression or writableStackTrace drops suppressed exceptions or the
     * stack trace, as Throwable defines.
     */
    public JCLException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public JCLException(String message, Throwable cause) {
        super(message, cause);
    }

    public JCLException(String message) {
        super(message);
    }

    public JCLException(Throwable cause) {
        super(cause);
    }
}
