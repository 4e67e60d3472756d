package com.welbenex.ecs.isamsql;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import com.welbenex.ecs.exec.LogSetup;

/**
 * Keeps the statements a VDB has opened and not yet closed, so that closing the VDB can close
 * the ones its callers left open.
 */
public class StatementRegistry {
    private final String name;
    /**
     * Membership is by identity, not equals, so statements that compare equal are still kept
     * apart; registering the same object twice leaves one entry.
     */
    private final Set<Statement> openStatements = Collections.newSetFromMap(new IdentityHashMap<Statement, Boolean>());

    public StatementRegistry(String name) {
        this.name = name;
    }

    void register(Statement stmt) {
        synchronized (openStatements) {
            openStatements.add(stmt);
        }
    }

    void unregister(Statement stmt) {
        synchronized (openStatements) {
            openStatements.remove(stmt);
        }
    }

    /**
     * Closes every statement still open.
     * @return the number of statements that were still open
     */
    public int closeAllStatements() {
        List<Statement> stmts;
        synchronized (openStatements) {
            // Snapshot and clear under the lock, then close outside it, so register and unregister
            // on other threads never wait on a slow close.
            stmts = new ArrayList<>(openStatements);
            openStatements.clear();
        }
        for (Statement stmt : stmts) {
            try {
                stmt.close();
            } catch (SQLException e) {
                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.warning(name + ": closing statement failed: " + e.getMessage());
                }
            }
        }
        // The count includes statements whose close failed.
        return stmts.size();
    }

    @Override
    public String toString() {
        return name;
    }
}
