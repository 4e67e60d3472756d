package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FixedBinTest {

    /**
     * Results below zero, quotients with a fraction, a product and a rescaled value past 64 bits,
     * and such a value back as a double or float.
     */
    @Test
    void arithmeticKeepsSignFractionAndHighBits() {
        // 2^55, carried past 64 bits by this constructor.
        FixedBin big = new FixedBin(FixedBin.valueOf(1L << 55), 80, 10);
        assertAll(
                () -> assertEquals("-2", FixedBin.valueOf(1).subtract(FixedBin.valueOf(3)).toString(10)),
                () -> assertEquals("-3", FixedBin.valueOf(-5).add(FixedBin.valueOf(2)).toString(10)),
                () -> assertEquals("0.5", FixedBin.valueOf(1, 15, 4).divide(FixedBin.valueOf(2, 15, 4)).toString(10)),
                () -> assertEquals("18014398509481984.5", new FixedBin(FixedBin.valueOf((1L << 55) + 1), 80, 10)
                        .divide(FixedBin.valueOf(2, 15, 10)).toString(10)),
                () -> assertEquals("1208925819614629174706176", FixedBin.valueOf(1L << 40).multiply(FixedBin.valueOf(1L << 40)).toString(10)),
                () -> assertEquals(0x1p55, big.doubleValue()),
                () -> assertEquals(0x1p55f, big.floatValue()));
    }

    /** Decimal text with a fraction or a sign, a float with a fraction, and negative values read back. */
    @Test
    void decimalValuesKeepTheirValue() {
        assertAll(
                () -> assertEquals("1.5", new FixedBin("1.5").toString(10)),
                () -> assertEquals("2.25", new FixedBin("2.25", 10).toString(10)),
                () -> assertEquals("-12345678.5", FixedBin.valueOf("-12345678.5").toString(10)),
                () -> assertEquals("1.5", FixedBin.valueOf(1.5f).toString(10)),
                () -> assertEquals("-0.500", FixedBin.valueOf(-0.5).toString()),
                () -> assertEquals((short) -3, FixedBin.valueOf(-3, 15, 2).shortValueExact()),
                () -> assertEquals((byte) -3, FixedBin.valueOf(-3, 7, 2).byteValueExact()));
    }
}
