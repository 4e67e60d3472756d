package com.welbenex.etp.transaction.exception;

import java.util.Date;

/**
 * Holds the invoking task's identity at the point of failure so it can be reported after the
 * environment has moved on.
 */
public abstract class HandledTransactionException extends TransactionException{

    //These contain relevant info to bridge Handled Exception Messages.
    private String userid;
    private String applid;
    private String termid;
    private String tranidErr;
    private String errmsg;
    private Date dateTimeErr;
    private String programErr;



    private static final long serialVersionUID = 1L;

    public HandledTransactionException(String errortext, int eibresp,
                                       int eibresp2, String userid,
                                       String applid, String termid,
                                       String tranidErr, String programErr,
                                       String errormsg) {
        // Has no cause; only text and the two response codes go to the superclass.
        super((Throwable)null, errortext, eibresp, eibresp2);
        this.userid = userid;
        this.applid = applid;
        this.termid = termid;
        this.tranidErr = tranidErr;
        this.errmsg=errormsg;
        // Stamped when the exception is constructed, not when it is thrown or reported.
        this.dateTimeErr = new Date();
        this.programErr = programErr;
    }

    /**
     * Get the userid from the *INVOKER transaction instead of the Environment!
     * @return the user id
     */
    public String getUserid() {
        return userid;
    }

    /**
     * Fetch the APPLID of the *INVOKER transaction instead of the Environment!
     * @return the APPLID
     */
    public String getApplid() {
        return applid;
    }

    /**
     * Fetch the TERMID of the *INVOKER transaction instead of the Environment!
     * @return the TERMID
     */
    public String getTermid() {
        return termid;
    }

    /**
     * Get the TRANID of the *INVOKER transaction instead of the Environment!
     * @return the TRANID
     */
    public String getTranidErr() {
        return tranidErr;
    }

    /**
     * Get the time at which this exception was created.
     * @return the creation time
     */
    public Date getDateTimeErr() {
        return dateTimeErr;
    }

    /**
     * Fetch the name of the Program that received the Exception
     * @return the program name
     */
    public String getProgramErr() {
        return programErr;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
