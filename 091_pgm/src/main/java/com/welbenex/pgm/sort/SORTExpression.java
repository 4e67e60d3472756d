/*
 * Holds one field's start position, length, comparison operator and comparison value.
 */
package com.welbenex.pgm.sort;

public class SORTExpression {
    public int fieldStart;
    public int fieldOffset;
    public ComparissonOperator comparrisonOP;
    public String comparisonValue;
}
