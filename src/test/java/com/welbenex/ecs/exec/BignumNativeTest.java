/*
 * Divides 10 by 4 in place with IBM mode on and compute parameters set, and checks that the
 * receiver holds 2.5. compareTo ignores scale. The finally block releases the compute settings and
 * restores the global isIBM flag for later tests.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** The number form kept as a BigDecimal. */
class BignumNativeTest {

    @Test
    void anInPlaceDivideUnderRoundedIbmComputeKeepsTheQuotient() {
        boolean ibm = RuntimeEnvironment.isIBM;
        RuntimeEnvironment.isIBM = true;
        Bignum.setComputeParams(true, 2);
        try {
            BignumNative q = new BignumNative(10);
            q.dividingWith(new BignumNative(4));
            assertEquals(0, new BigDecimal("2.5").compareTo(q.decimalValue()));
        } finally {
            Bignum.release();
            RuntimeEnvironment.isIBM = ibm;
        }
    }
}
