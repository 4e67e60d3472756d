/*
 * Holds one sort key or condition field as parsed from a control statement's token group.
 */
package com.welbenex.pgm.sort;

public class SORTExpression {
    public int fieldStart;
    public int fieldOffset;
    public String format;
    public boolean ascending;
    public ComparissonOperator comparrisonOP;
    public String comparisonValue;
}
