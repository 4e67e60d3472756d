/*
 * Gives each database kind its own paging behaviour through constant-specific method bodies: a SQL
 * clause to append, a flag saying whether paging is supported, and a routine that binds the limit
 * and offset values to a prepared statement. Only POSTGRESQL, MYSQL and SQLSERVER report support
 * and return a clause. The other kinds bind nothing and return null as their clause, except
 * UNKNOWN, which returns an empty string. The binding routines assume the statement holds exactly
 * one placeholder ahead of the paging clause, so the paging values go into parameters 2 and 3.
 */
package com.welbenex.ecs.isamsql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public enum DBMS {
    UNKNOWN {
        @Override
        public String getPaginationClause() {
            // Empty rather than null, so appending it to a query adds nothing.
            return "";
        }

        @Override
        public boolean supportsPagination() {
            return false;
        }

        @Override
        public void SetLimitandOffset(PreparedStatement stmt, int paginationLimit, int paginationOffset) {
        }
    },
    POSTGRESQL {
        @Override
        public String getPaginationClause() {
            // Limit comes before offset here, matching the bind order below.
            return " limit ? offset ? ";
        }

        @Override
        public boolean supportsPagination() {
            return true;
        }

        @Override
        public void SetLimitandOffset(PreparedStatement stmt, int paginationLimit, int paginationOffset) throws SQLException {
            // Parameter 1 is left for the query's own value; limit 50 and offset 100 bind as
            // parameter 2 = 50 and parameter 3 = 100.
            stmt.setInt(2, paginationLimit);
            stmt.setInt(3, paginationOffset);
        }
    },
    DB2 {
        @Override
        public String getPaginationClause() {
            // Null rather than empty: Java string concatenation would insert the text null, so
            // callers must check supportsPagination first.
            return null;
        }

        @Override
        public boolean supportsPagination() {
            return false;
        }

        @Override
        public void SetLimitandOffset(PreparedStatement stmt, int paginationLimit, int paginationOffset) throws SQLException {
        }
    },
    ORACLE {
        @Override
        public String getPaginationClause() {
            return null;
        }

        @Override
        public boolean supportsPagination() {
            return false;
        }

        @Override
        public void SetLimitandOffset(PreparedStatement stmt, int paginationLimit, int paginationOffset) throws SQLException {
        }
    },
    MYSQL {
        @Override
        public String getPaginationClause() {
            return " limit ? offset ? ";
        }

        @Override
        public boolean supportsPagination() {
            return true;
        }

        @Override
        public void SetLimitandOffset(PreparedStatement stmt, int paginationLimit, int paginationOffset) throws SQLException {
            stmt.setInt(2, paginationLimit);
            stmt.setInt(3, paginationOffset);
        }

    },
    H2 {
        @Override
        public String getPaginationClause() {
            return null;
        }

        @Override
        public boolean supportsPagination() {
            return false;
        }

        @Override
        public void SetLimitandOffset(PreparedStatement stmt, int paginationLimit, int paginationOffset) throws SQLException {
        }
    },
    DERBY {
        @Override
        public String getPaginationClause() {
            return null;
        }

        @Override
        public boolean supportsPagination() {
            return false;
        }

        @Override
        public void SetLimitandOffset(PreparedStatement stmt, int paginationLimit, int paginationOffset) throws SQLException {
        }
    },
    HIVE {
        @Override
        public String getPaginationClause() {
            return null;
        }

        @Override
        public boolean supportsPagination() {
            return false;
        }

        @Override
        public void SetLimitandOffset(PreparedStatement stmt, int paginationLimit, int paginationOffset) throws SQLException {
        }
    },
    SPLICE {
        @Override
        public String getPaginationClause() {
            return null;
        }

        @Override
        public boolean supportsPagination() {
            return false;
        }

        @Override
        public void SetLimitandOffset(PreparedStatement stmt, int paginationLimit, int paginationOffset) throws SQLException {
        }
    },
    SQLSERVER {
        @Override
        public String getPaginationClause() {
            // Standard OFFSET/FETCH form, whose placeholder order is the reverse of the
            // limit-offset clauses above.
            return " offset ? rows fetch next ? rows only ";
        }

        @Override
        public boolean supportsPagination() {
            return true;
        }

        @Override
        public void SetLimitandOffset(PreparedStatement stmt, int paginationLimit, int paginationOffset) throws SQLException {
            // the offset placeholder comes before the fetch-next placeholder
            stmt.setInt(3, paginationLimit);
            // With limit 50 and offset 100, parameter 2 gets 100 and parameter 3 gets 50.
            stmt.setInt(2, paginationOffset);
        }
    };

    public abstract String getPaginationClause();

    public abstract boolean supportsPagination();

    /**
     * Unsupported kinds leave the statement untouched, so it runs without paging.
     */
    public abstract void SetLimitandOffset(PreparedStatement stmt, int paginationLimit, int paginationOffset) throws SQLException;
}
