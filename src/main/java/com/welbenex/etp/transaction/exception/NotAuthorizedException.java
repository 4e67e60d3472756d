package com.welbenex.etp.transaction.exception;

/**
 * Raised when a security check fails (NOTAUTH).
 */
public class NotAuthorizedException extends HandledTransactionException {

    /**
     * Generated serialVersionUID.
     */
    private static final long serialVersionUID = 1;

    /**
     * Constructor
     * @param abcode the exception text
     * @param severity the secondary response code
     * @param userid the user id
     * @param applid the APPLID
     * @param termid the TERMID
     * @param tranidErr the transaction id
     * @param programErr the program name
     */
    public NotAuthorizedException(String abcode,int severity, String userid, String applid, String termid, String tranidErr, String programErr) {
        // Response 70 with the caller's value as the secondary code; the abend code is always
        // NOTAUTH.
        super(abcode, 70, severity, userid, applid, termid, tranidErr, programErr, "Security Violation - NOTAUTH");
        this.setAbendCode("NOTAUTH");
    }



}
