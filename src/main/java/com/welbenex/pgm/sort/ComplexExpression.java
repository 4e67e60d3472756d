package com.welbenex.pgm.sort;

/**
 * One sort, include/omit or sum field of a SORT control statement (older sort generation, used by
 * the VSAM-in-database sort). fieldStart is 1-based, fieldOffset is the field length.
 */
public class ComplexExpression {
    public int fieldStart;
    public int fieldOffset;
    public String format;
    public boolean ascending;
    /**
     * Set when the start item began with '('; closingBracket is set when the value ended with ')'.
     */
    public boolean openingBracket;
    public boolean closingBracket;
    public ComparissonOperator comparrisonOP;
    /**
     * Quotes are stripped, and X'..' values hold the decoded ISO-8859-1 characters.
     */
    public String comparisonValue;
    /**
     * Joins this condition to the next one; null marks the last condition.
     */
    public ConditionOperators conditionOP;
}
