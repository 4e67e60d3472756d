/*
 * Comparison operators named by the two-letter codes used in include conditions.
 */
package com.welbenex.pgm.sort;

public enum ComparissonOperator {
    EQ, NE, GT, LT, GE, LE
}
