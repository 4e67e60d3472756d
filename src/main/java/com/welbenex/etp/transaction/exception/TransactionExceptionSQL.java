/*
 * Carries SQL failure details alongside the handled-exception context of user, terminal,
 * transaction and program. The constructor trims every string argument, so none may be null. It
 * passes the fixed text "SQL Error." with -1 for both response codes and sets the abend code to
 * SQL; the setters store values untrimmed.
 */
package com.welbenex.etp.transaction.exception;

/**
 * Error message for SQL Errors.
 */
public class TransactionExceptionSQL extends HandledTransactionException {

    /**
     * Generated serialVersionUID.
     */
    private static final long serialVersionUID = 1;

    private String sqlCode;

    private String sqlState;

    private String sqlErr;

    private String statementErr;

    /**
     * The argument order differs from the field order: the statement comes before the SQL code,
     * state and error text.
     */
    public TransactionExceptionSQL(String userid, String applid, String termid, String tranidErr,
                                   String programErr,String erroroMsg, String statementErr, String sqlCode,String sqlState,String sqlErr) {
        super("SQL Error.", -1, -1, userid.trim(), applid.trim(), termid.trim(), tranidErr.trim(), programErr.trim(), erroroMsg.trim());

        this.setAbendCode("SQL");
        this.setSqlCode(sqlCode.trim());
        this.setSqlState(sqlState.trim());
        this.setSqlErr(sqlErr.trim());
        this.setStatementErr(statementErr.trim());
    }

    public String getSqlCode() {
        return sqlCode;
    }

    public void setSqlCode(String sqlCode) {
        this.sqlCode = sqlCode;
    }

    public String getSqlState() {
        return sqlState;
    }

    public void setSqlState(String sqlState) {
        this.sqlState = sqlState;
    }

    public String getSqlErr() {
        return sqlErr;
    }

    public void setSqlErr(String sqlErr) {
        this.sqlErr = sqlErr;
    }

    public String getStatementErr() {
        return statementErr;
    }

    public void setStatementErr(String statementErr) {
        this.statementErr = statementErr;
    }



}
