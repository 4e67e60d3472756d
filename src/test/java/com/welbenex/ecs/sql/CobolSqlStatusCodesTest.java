package com.welbenex.ecs.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Variable;

/** SQLCODE, SQLSTATE and the branch label that a driver's exception gives a program. */
class CobolSqlStatusCodesTest {
    /** A driver that reports vendor code 0 with a real SQLSTATE: an error and a not-found condition. */
    @Test
    void vendorCodeZeroKeepsTheSqlState() {
        // In these 14 bytes SQLSTATE takes bytes 0 to 4 and SQLCODE, a 9-digit display number,
        // takes bytes 5 to 13.
        Memory ws = new Memory(14);
        Variable state = new Variable();
        DisplayP code = new DisplayP();
        state.declare(ws, 0, 5, "SQLSTATE", null, null, null, null, null, 0);
        code.declare(ws, 5, 9, "SQLCODE", 9, null, null, null, null, 0x4400000);
        CobolSqlStatusCodes codes = new CobolSqlStatusCodes(state, code);

        // The handler returns one of the three labels passed: 7 for this error, 5 for not found
        // below.
        assertEquals(7, codes.sqlExceptionHandler(new SQLException("duplicate key", "23505", 0), 5, 6, 7, null));
        // With vendor code 0 the SQLCODE becomes -1, and the driver's SQLSTATE 23505 is kept.
        assertEquals("23505 -1", state + " " + code.toInt());
        assertEquals(5, codes.sqlExceptionHandler(new SQLException("no data", "02000", 0), 5, 6, 7, null));
        // SQLSTATE 02000 gives SQLCODE 100 even though the vendor code is 0.
        assertEquals("02000 100", state + " " + code.toInt());
    }
}
