/*
 * Calls CBL_GET_PROGRAM_INFO directly with function 1, a 20-byte parameter block, a program name
 * and its length, and checks the status it returns for a name that no program has.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;

import org.junit.jupiter.api.Test;

/** CBL_GET_PROGRAM_INFO function 1: look up a calling program by name. */
class CBL_GET_PROGRAM_INFOTest {
    @Test
    void unknownProgramNameGivesStatus500() throws Throwable {
        Variable block = new Variable(20);
        block.move("00000001000000000000"); // flags: bit 0 asks for the handle
        Variable name = new Variable("NOSUCHPROG");
        // Four flags go with the four arguments, and the result is read as a Numeric to compare
        // with 500.
        Object status = new CBL_GET_PROGRAM_INFO().call(new Context(), new boolean[4],
                new Object[] { new Variable("1"), block, name, new Variable("10") });
        assertEquals(500, ((Numeric) status).toInt());
    }
}
