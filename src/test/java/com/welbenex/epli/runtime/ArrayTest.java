/*
 * Tests the runtime Array: a slice of a three-dimensional array, assignment from a one-element
 * array and from an array of equal bounds, and element-wise arithmetic with a one-element array
 * and with BigDecimal values of 19 digits.
 */
package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ArrayTest {

    /** A(*,2,*) of A(2,3,4): the slice holds A(i,2,k) at (i,k). */
    @Test
    void sliceOfTwoOfThreeDimensions() {
        // Bounds 2, 3 and 4 are indexed from 1, and each element holds its subscripts as digits,
        // so A(1,2,3) is 123.
        Array<Integer> a = new Array<>(new int[] { 2, 3, 4 }, 0);
        for (int i = 1; i <= 2; i++)
            for (int j = 1; j <= 3; j++)
                for (int k = 1; k <= 4; k++)
                    a.set(100 * i + 10 * j + k, i, j, k);
        // A null subscript keeps its dimension as in A(*,2,*), so the slice is 2 by 4 and
        // slice(i,k) equals A(i,2,k); for example, slice(2,4) is 224.
        Array<Integer> slice = a.getSlice(null, 2, null);
        for (int i = 1; i <= 2; i++)
            for (int k = 1; k <= 4; k++)
                assertEquals(100 * i + 20 + k, slice.get(i, k));
    }

    /**
     * Assignment from a one-element array and from an array of the same bounds, and arithmetic
     * with a one-element array of bounds (0:0) and with decimals of 19 digits.
     */
    @Test
    void assignmentAndArithmeticUseEveryElement() {
        Array<BigDecimal> decimals = new Array<>(1, 2, new BigDecimal("12345678901234567.89"));
        Array<BigDecimal> cent = new Array<>(1, 2, new BigDecimal("0.01"));
        // 12345678901234567.89 has 19 digits. Adding 0.01 gives .90, subtracting gives .88, and
        // multiplying by 0.01 moves the point two places to 123456789012345.6789 without losing a
        // digit.
        assertAll(
                () -> {
                    Array<Integer> target = new Array<>(3, 0);
                    // A one-element source is spread over every element of the target, so element
                    // 3 also gets 7.
                    target.assign(new Array<>(1, 0).set(7, 1));
                    assertEquals(7, target.get(3));
                },
                () -> {
                    Array<Integer> target = new Array<>(3, 0).set(5, 2);
                    // Equal bounds copy element by element, so the 5 at index 2 is replaced by the
                    // source's 0.
                    target.assign(new Array<>(3, 0).set(9, 1));
                    assertEquals(0, target.get(2));
                },
                () -> assertEquals(5, new Array<>(2, 1).add(new Array<>(0, 0, 0).set(4, 0)).get(2)),
                () -> assertEquals(new BigDecimal("12345678901234567.90"), decimals.add(cent).get(1)),
                () -> assertEquals(new BigDecimal("12345678901234567.88"), decimals.subtract(cent).get(2)),
                () -> assertEquals(new BigDecimal("123456789012345.6789"), decimals.multiply(new Array<>(1, new BigDecimal("0.01"))).get(1)));
    }
}
