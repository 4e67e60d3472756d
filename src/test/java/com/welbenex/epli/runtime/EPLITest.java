package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.BitSet;

import org.junit.jupiter.api.Test;

class EPLITest {

    static class Count {
        Integer n = 5;
    }

    static class Flags {
        @BIT(4)
        BitSet bits = new BitSet();
    }

    /** Bit literals and digit strings to bits and back, a longer string into BIT(3), and a number into a BIT(4) field. */
    @Test
    void bitStringsKeepEveryDigit() {
        BitSet b101 = BitSet.valueOf(new long[] { 5 });
        Flags flags = new Flags();
        EPLI.ByValue(flags, new Count());
        assertAll(
                () -> assertEquals(b101, EPLI.toBitN("'101'B", 0)),
                () -> assertEquals(BitSet.valueOf(new long[] { 11 }), EPLI.toBitN("1011", 0)),
                () -> assertEquals(b101, EPLI.toBitN("10110", 3)),
                () -> assertEquals("'101'B", EPLI.toVarChar(b101)),
                () -> assertEquals(b101, flags.bits));
    }

    /** A divisor of 0.5 is divided by; one of 0.00 raises ZERODIVIDE. */
    @Test
    void onlyAZeroDivisorRaisesZeroDivide() {
        assertEquals("0.5", EPLI.CheckZeroDivide("0.5"));
        assertEquals(Condition.CONDITION.ZERODIVIDE, assertThrows(Condition.class, () -> EPLI.CheckZeroDivide("0.00")).getCondition());
    }

    /** An Offset is an OFFSET to both type kinds, not the POINTER it extends. */
    @Test
    void offsetIsTypedAsAnOffset() {
        Offset offset = new Offset(1L);
        assertEquals(JAVATYPES.OFFSET, JAVATYPES.typeof(offset));
        assertEquals(EPLITYPES.OFFSET, EPLITYPES.typeof(offset));
    }

    /** A String with no VARYING mark is fixed character to both type kinds. */
    @Test
    void aPlainStringIsTypedAsFixedCharacter() {
        assertEquals(JAVATYPES.STRINGFIXED, JAVATYPES.typeof("ABC"));
        assertEquals(EPLITYPES.typeof("ABC"), JAVATYPES.typeof("ABC").eplitypeof());
    }
}
