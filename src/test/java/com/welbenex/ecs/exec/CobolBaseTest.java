/*
 * Checks how CobolBase._prepSqlStmt rewrites DB2 SQL when the static sqlDB is POSTGRESQL. sqlDB is
 * shared static state, so it is saved before each test and put back after it.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The DB2 to PostgreSQL rewrite of SQL statements. */
class CobolBaseTest {
    private String savedDb;

    @BeforeEach
    void postgres() {
        savedDb = CobolBase.sqlDB;
        CobolBase.sqlDB = "POSTGRESQL";
    }

    @AfterEach
    void restore() {
        CobolBase.sqlDB = savedDb;
    }

    @Test
    void isoTimestampShowsMinutesIntegerKeepsItsDelimiterAndLiteralsStayAsWritten() {
        // CHAR with ISO becomes TO_CHAR with a pattern down to microseconds.
        assertEquals("SELECT TO_CHAR(TS, 'YYYY-MM-DD HH24:MI:SS.US') FROM T",
                CobolBase._prepSqlStmt("SELECT CHAR(TS, ISO) FROM T"));
        // INTEGER(B) becomes a CAST; the comma before it stays, and a space follows it.
        assertEquals("SELECT A, CAST(B AS INTEGER) FROM T",
                CobolBase._prepSqlStmt("SELECT A,INTEGER(B) FROM T"));
        // A quoted literal passes through unchanged.
        assertEquals("SELECT 'US$1' FROM T", CobolBase._prepSqlStmt("SELECT 'US$1' FROM T"));
    }

    @Test
    void finalTableKeepsTheTextAfterItsStatement() {
        // FINAL TABLE over an INSERT becomes a WITH clause whose INSERT returns every row, and the
        // select reads from ALLROWS. The alias X and the WHERE after the parenthesis stay in
        // place.
        assertEquals("WITH ALLROWS AS  (INSERT INTO T VALUES (1) returning * ) SELECT ID FROM ALLROWS  X WHERE ID > 0",
                CobolBase._prepSqlStmt("SELECT ID FROM FINAL TABLE (INSERT INTO T VALUES (1)) X WHERE ID > 0"));
    }
}
