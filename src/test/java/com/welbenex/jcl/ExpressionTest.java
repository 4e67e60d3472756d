/*
 * Checks the JCL condition evaluator and symbol replacement. The fixed values are: RC and S1.RC
 * are 8, S1 ran, ABEND is false, and nothing is defined for S2.
 */
package com.welbenex.jcl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules IF conditions and symbolic parameters rest on. */
class ExpressionTest {
    private static final NameValue VARS = new NameValue("RC").set(8).add(new NameValue("S1.RC").set(8))
            .add(new NameValue("S1.RUN").set(true)).add(new NameValue("ABEND").set(false));

    @Test
    void andBindsTighterThanOrAndNotNegates() {
        // Read as S1.RC = 0 | (RC > 4 & ¬ABEND), this is false | (true & true), which gives true.
        // The next line groups the OR first, so (false | true) & false gives false.
        assertTrue(new Expression("S1.RC = 0 | RC > 4 & ¬ABEND").evaluate(VARS));
        assertFalse(new Expression("(S1.RC = 0 | RC > 4) & ABEND").evaluate(VARS));
        assertTrue(new Expression("NOT S2.RUN AND S1.RUN").evaluate(VARS));
    }

    @Test
    void aStepThatDidNotRunSatisfiesNoTest() {
        // S2 has no entries in VARS, so both = and ¬= come out false; neither test is the negation
        // of the other here.
        assertFalse(new Expression("S2.RC = 0").evaluate(VARS));
        assertFalse(new Expression("S2.RC ¬= 0").evaluate(VARS));
        // An unclosed parenthesis is rejected when the Expression is built, before any evaluate
        // call.
        assertThrows(IllegalArgumentException.class, () -> new Expression("(RC = 4"));
    }

    @Test
    void symbolsAreReplacedWithTheirPeriodAndTemporariesAreNot() {
        NameValue symbols = new NameValue("HLQ").set("PROD").add(new NameValue("GEN").set("&HLQ..G"));
        // "&HLQ." is the symbol with its ending period, so "&HLQ..DATA" becomes "PROD.DATA". GEN's
        // own value is expanded too, giving "PROD.G". "&&TEMP" and the undefined "&UNSET" stay as
        // written.
        assertEquals("PROD.DATA(+1)", symbols.replace("&HLQ..DATA(+1)"));
        assertEquals("PROD.G.X &&TEMP &UNSET", symbols.replace("&GEN..X &&TEMP &UNSET"));
    }
}
