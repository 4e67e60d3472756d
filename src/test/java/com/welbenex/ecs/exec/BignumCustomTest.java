/*
 * Checks BignumCustom in several cases: sums whose digits outgrow a long because the operands'
 * decimal places are far apart, rounding, moving a value to another number of places, and
 * truncation. It also covers reading digit bytes and credit-signed text, and that toString follows
 * changes made after an earlier call.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/**
 * The custom number form: a long under 19 digits, else a BigInteger, with the digit count kept
 * in step with the value.
 */
class BignumCustomTest {

    @Test
    void arithmeticWithAWidePlaceGapAndLongRounding() {
        // 1 at 18 places is 0.000000000000000001. Adding 12345 aligns both operands to 18 places,
        // giving 23 digits, more than a long holds. The sum must come out exact both from add and
        // from the in-place adding.
        BignumCustom tiny = new BignumCustom(1L, 18);
        assertEquals("12345.000000000000000001", tiny.add(new BignumCustom(12345)).toString());
        BignumCustom sum = new BignumCustom(12345);
        sum.adding(tiny);
        assertEquals("12345.000000000000000001", sum.toString());

        BignumCustom r = new BignumCustom(12345678915L, 1); // 1234567891.5
        // Rounding 1234567891.5 to 0 places takes the half up, to 1234567892.
        r.round(18, 0);
        assertEquals("1234567892", r.toString());

        // 123456789012345.6 at 4 places
        assertEquals(1234567890123456000L, new BignumCustom(1234567890123456L, 1).toLongAtPlace(4));
        // 123 at 20 places is below 1, so moving it to 0 places gives 0.
        assertEquals(0L, new BignumCustom(123L, 20).toLongAtPlace(0));
    }

    @Test
    void digitCountFollowsTheValue() {
        BignumCustom u = new BignumCustom(-1L, 2);
        // -1 at 2 places, truncated to 4 unsigned binary bytes, keeps the low 32 bits, 4294967295,
        // which reads at 2 places as 42949672.95.
        u.truncateBinary(4, false);
        assertEquals("42949672.95", u.toString());

        byte[] digits = "1234567890".getBytes();
        // The ten digits come back followed by ten zeros, a 20-digit value that must print in
        // full.
        assertEquals("12345678900000000000",
                new BignumCustom(digits, 0, digits.length, 0, 10).toString());

        BignumCustom s = new BignumCustom(123);
        // scaleUp by 0 leaves the value unchanged.
        s.scaleUp(0);
        assertEquals("123", s.toString());

        BignumCustom big = new BignumCustom(new BigInteger("1234567890123456789012345"), 0);
        // A 25-digit value truncated to 30 digits fits, so truncate returns false and all digits
        // stay.
        assertFalse(big.truncate(30, 0));
        assertEquals("1234567890123456789012345", big.toString());
    }

    @Test
    void textIsNotLeftFromTheFormerValue() {
        BignumCustom q = new BignumCustom(1);
        // toString is called before the change, so any text kept from that call would show up in
        // the later assertion.
        q.toString();
        q.dividingWith(new BignumCustom(4));
        assertEquals("0.25", q.toString());

        BignumCustom d = new BignumCustom(new BigInteger("1234567890123456789012"), 2);
        d.toString();
        d.subtracting(new BignumCustom(new BigInteger("1234567890123456789012"), 2));
        assertEquals("0", d.toString());
    }

    @Test
    void creditSignAndPlaceCount() {
        // CR after the digits makes the value negative, and both places after the point are kept,
        // so the text is 12.50, not 12.5.
        assertEquals("-12.50", BignumUtils.newBignum("12.50CR").toString());
        BignumCustom credit = new BignumCustom();
        credit.convert("12.50CR".getBytes(), 0, 7, Bignum.InternalRep.DisplayP);
        assertEquals("-12.50", credit.toString());
        // 15 at 1 place is 1.5 and 15 at 0 places is 15, so the two are not equal.
        assertNotEquals(new BignumCustom(15, 1), new BignumCustom(15, 0));
    }
}
