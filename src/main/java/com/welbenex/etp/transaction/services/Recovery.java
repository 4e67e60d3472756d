package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionTags;

/**
 * This program implements the transaction services for the recovery domain.
 *
 */
public class Recovery extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Recovery {

    /**
     * SYNCPOINT commits the current unit of work, or rolls it back
     * when ROLLBACK is specified.
     */
    @Override
    public void syncpoint(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p) {
        // Only whether the ROLLBACK tag is present matters; it carries no value that is read.
        if (tags.contains("ROLLBACK"))
            syncpointRollback(env, tags, p);
        else
            syncpointCommit(env, tags, p);
    }

    /**
     * SYNCPOINT from a program that keeps prepared statements: JDBC statements stay usable across
     * commit and rollback of their connection, so they are left to the caller.
     */
    @Override
    public void syncpoint(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p, java.util.HashMap<String, java.sql.PreparedStatement> preparedStatements) {
        syncpoint(env, tags, p);
    }

    /**
     * Protected so a subclass can add its own work around the rollback.
     */
    protected void syncpointRollback(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p) {
        env.rollback();
    }

    /**
     * Protected so a subclass can add its own work around the commit.
     */
    protected void syncpointCommit(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p) {
        env.commit();
    }

    /**
     * Resynchronization is not handled here; this does nothing.
     */
    @Override
    public void resyncEntryName(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p) {
    }
}
