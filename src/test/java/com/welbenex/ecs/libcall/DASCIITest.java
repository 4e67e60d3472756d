/*
 * Formats a 4-byte value with DASCII and checks the count it returns and the trimmed output for
 * the value 0x8000001F in bases 16, 100 and 10.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.exec.Variable;

import org.junit.jupiter.api.Test;

/** DASCII: a 32-bit value as digits in a base. */
class DASCIITest {
    private static String dascii(byte[] value, int base) throws Throwable {
        Variable v = new Variable(4), out = new Variable(12);
        v.move(value);
        // Only the third flag, for the output variable, is true.
        Object count = new DASCII().call(new boolean[] { false, false, true }, new Object[] { v, new Variable(String.valueOf(base)), out });
        return count + " " + out.toString().trim();
    }

    @Test
    void topBitSetGivesTheUnsignedDigits() throws Throwable {
        byte[] value = { (byte) 0x80, 0, 0, 0x1F };
        assertEquals("8 8000001F", dascii(value, 16));
        // Base 100 gives the unsigned 2147483679 of 10 digits, while base 10 gives the signed
        // -2147483617, 11 characters with its minus sign.
        assertEquals("10 2147483679", dascii(value, 100));
        assertEquals("11 -2147483617", dascii(value, 10));
    }
}
